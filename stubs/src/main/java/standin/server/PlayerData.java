// Stand-in server part: Paper's saved player data (what outlives a session: playerdata/<uuid>.dat).
package standin.server;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.inventory.ItemStack;

/** One known player's data, kept across quit and join while the server runs. */
final class PlayerData {

    final UUID id;
    final String name;
    Location location;
    Locale locale = Locale.US;
    int level;
    int expPoints;
    final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    ItemStack[] contents;

    PlayerData(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }
}
