// Stand-in server part: Paper's CraftChunk.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.StandInDataContainer;

/** A chunk of a stand-in world with its persistent data. */
public final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    private final StandInDataContainer data = new StandInDataContainer();

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
