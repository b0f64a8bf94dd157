// Stand-in for the Paper API class org.bukkit.event.block.BlockEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about one block. */
public abstract class BlockEvent extends Event {

    private final Block block;

    public BlockEvent(Block block) {
        super();
        this.block = block;
    }

    public final Block getBlock() {
        return block;
    }
}
