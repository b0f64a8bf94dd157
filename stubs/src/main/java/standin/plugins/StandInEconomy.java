// Stand-in for a Vault economy plugin's provider (e.g. EssentialsX's): balances kept in memory.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Balances by player id, starting at 0; a withdrawal beyond the balance fails, as in common Vault economies. */
public final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    /** The balance of a player id (the runner and tests read it here). */
    public double balance(UUID id) {
        return balances.getOrDefault(id, 0D);
    }

    /** Adds (or, negative, takes) money without checks, as an admin's /eco give does. */
    public double give(UUID id, double amount) {
        return balances.merge(id, amount, Double::sum);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        if (amount < 0) {
            return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance(id) < amount) {
            return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Insufficient funds");
        }
        return new EconomyResponse(amount, give(id, -amount), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        if (amount < 0) {
            return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        return new EconomyResponse(amount, give(id, amount), ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }
}
