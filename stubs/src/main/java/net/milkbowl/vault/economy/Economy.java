// Stand-in for the Vault API interface net.milkbowl.vault.economy.Economy (not served by any registry here).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy service a Vault economy plugin registers; only the members EconomyBridge calls. */
public interface Economy {

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
