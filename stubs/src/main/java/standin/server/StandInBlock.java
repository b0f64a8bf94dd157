// Stand-in server part: Paper's CraftBlock (a position of a stand-in world).
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A block position; its type, data and biome live in the world. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.type(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z);
    }

    @Override
    public void setBlockData(BlockData data) {
        world.data(x, y, z, data);
    }

    @Override
    public Chunk getChunk() {
        return world.chunk(x >> 4, z >> 4);
    }

    @Override
    public Biome getBiome() {
        return world.biome(x, y, z);
    }

    @Override
    public void setBiome(Biome biome) {
        world.biome(x, y, z, biome);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
