// Stand-in for the Paper API interface org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position of a world and what is there. */
public interface Block {

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Chunk getChunk();

    Biome getBiome();

    void setBiome(Biome biome);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
