// Stand-in for the Paper API interface org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of a block beyond its material. */
public interface BlockData {

    Material getMaterial();
}
