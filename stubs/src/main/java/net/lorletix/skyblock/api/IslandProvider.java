// Stand-in for the ShadowSkyBlock API interface net.lorletix.skyblock.api.IslandProvider (no registry serves it).
package net.lorletix.skyblock.api;

import java.util.List;
import java.util.UUID;

/** The island service ShadowSkyBlock registers; only the methods SkyBlockBridge calls. */
public interface IslandProvider {

    /** Id of the island the player belongs to, or null. */
    String islandOf(UUID player);

    /** Members of an island (owner first); empty for an unknown id. */
    List<UUID> membersOf(String islandId);

    /** Level of an island; 0 for an unknown id. */
    long levelOf(String islandId);

    boolean hasIsland(UUID player);
}
