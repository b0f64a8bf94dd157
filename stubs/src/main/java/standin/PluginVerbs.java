// Stand-in runner part: the verbs that drive the stand-in Vault economy, ShadowSkyBlock and ShadowRegions.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;

import standin.plugins.StandInEconomy;
import standin.plugins.StandInIslands;
import standin.plugins.StandInPlugins;

/**
 * {@code money <name> <amount>} (gives; negative takes), {@code balance <name>},
 * {@code island <owner> [<member>...]} (the island's id is the owner's name, lower-cased),
 * {@code islandlevel <name> <level>} (the island the player is on),
 * {@code region <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>}. They need the runner's --with-plugins.
 */
public final class PluginVerbs {

    private PluginVerbs() {
    }

    /** Runs a verb with its arguments; false when the verb is not one of these. */
    public static boolean run(String verb, String[] args) {
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "money" -> {
                need(args, 2, "money <name> <amount>");
                StandInPlugins.economy().give(id(args[0]), Double.parseDouble(args[1]));
                printBalance(args[0]);
            }
            case "balance" -> {
                need(args, 1, "balance <name>");
                printBalance(args[0]);
            }
            case "island" -> {
                need(args, 1, "island <owner> [<member>...]");
                List<UUID> members = new ArrayList<>();
                for (String name : args) {
                    members.add(id(name));
                }
                String island = args[0].toLowerCase(Locale.ROOT);
                StandInPlugins.islands().island(island, members);
                System.out.println("[runner] island " + island + ": " + String.join(", ", args));
            }
            case "islandlevel" -> {
                need(args, 2, "islandlevel <name> <level>");
                StandInIslands islands = StandInPlugins.islands();
                String island = islands.islandOf(id(args[0]));
                if (island == null) {
                    throw new IllegalArgumentException(args[0] + " is on no island");
                }
                islands.level(island, Long.parseLong(args[1]));
                System.out.println("[runner] island " + island + " (" + islands.membersOf(island).size()
                        + " members): level " + islands.levelOf(island));
            }
            case "region" -> {
                need(args, 8, "region <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>");
                if (Bukkit.getWorld(args[1]) == null) {
                    throw new IllegalArgumentException("no world " + args[1]);
                }
                int[] c = new int[6];
                for (int i = 0; i < 6; i++) {
                    c[i] = Integer.parseInt(args[i + 2]);
                }
                StandInPlugins.regions().define(args[0], args[1], c[0], c[1], c[2], c[3], c[4], c[5]);
                System.out.println("[runner] region " + args[0] + " in " + args[1] + " from " + c[0] + " " + c[1]
                        + " " + c[2] + " to " + c[3] + " " + c[4] + " " + c[5]);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        if (StandInPlugins.economy() == null) {
            throw new IllegalStateException("the stand-in plugins are not loaded (runner option --with-plugins)");
        }
    }

    private static UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private static void printBalance(String name) {
        StandInEconomy economy = StandInPlugins.economy();
        System.out.println("[runner] " + name + " balance: " + economy.format(economy.balance(id(name))));
    }
}
