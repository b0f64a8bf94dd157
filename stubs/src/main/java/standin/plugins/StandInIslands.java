// Stand-in for ShadowSkyBlock's IslandProvider implementation: islands (members and a level) kept in memory.
package standin.plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.skyblock.api.IslandProvider;

/** Islands by id, each with its members (owner first) and a level; a player is on one island at most. */
public final class StandInIslands implements IslandProvider {

    private final Map<String, List<UUID>> members = new LinkedHashMap<>();
    private final Map<String, Long> levels = new LinkedHashMap<>();

    /** Makes (or remakes) an island with these members, taking each of them off any other island. */
    public synchronized void island(String id, List<UUID> people) {
        for (List<UUID> list : members.values()) {
            list.removeAll(people);
        }
        members.put(id, new ArrayList<>(people));
        levels.putIfAbsent(id, 0L);
    }

    public synchronized void level(String id, long level) {
        if (!members.containsKey(id)) {
            throw new IllegalArgumentException("no island " + id);
        }
        levels.put(id, level);
    }

    @Override
    public synchronized String islandOf(UUID player) {
        for (Map.Entry<String, List<UUID>> e : members.entrySet()) {
            if (e.getValue().contains(player)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public synchronized List<UUID> membersOf(String islandId) {
        return List.copyOf(members.getOrDefault(islandId, List.of()));
    }

    @Override
    public synchronized long levelOf(String islandId) {
        return levels.getOrDefault(islandId, 0L);
    }

    @Override
    public boolean hasIsland(UUID player) {
        return islandOf(player) != null;
    }
}
