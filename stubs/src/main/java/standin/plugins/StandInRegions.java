// Stand-in for ShadowRegions' RegionProvider implementation: regions as named boxes in a world, kept in memory.
package standin.plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Location;

/** Cuboid regions by id; a point is in a region when its block lies between the two corners (both included). */
public final class StandInRegions implements RegionProvider {

    private record Box(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean holds(String in, int x, int y, int z) {
            return world.equals(in) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    private final Map<String, Box> regions = new LinkedHashMap<>();

    /** Defines (or redefines) a region between two corners in a world. */
    public synchronized void define(String id, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.put(id, new Box(world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)));
    }

    @Override
    public synchronized List<String> regionsAt(Location location) {
        List<String> ids = new ArrayList<>();
        if (location == null || location.getWorld() == null) {
            return ids;
        }
        String world = location.getWorld().getName();
        for (Map.Entry<String, Box> e : regions.entrySet()) {
            if (e.getValue().holds(world, location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }
}
