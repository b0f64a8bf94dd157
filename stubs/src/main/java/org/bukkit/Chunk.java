// Stand-in for the Paper API interface org.bukkit.Chunk.
package org.bukkit;

import org.bukkit.persistence.PersistentDataHolder;

/** A 16x16 column of a world, with its own persistent data. */
public interface Chunk extends PersistentDataHolder {
}
