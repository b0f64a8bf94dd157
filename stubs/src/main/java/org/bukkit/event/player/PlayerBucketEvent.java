// Stand-in for the Paper API class org.bukkit.event.player.PlayerBucketEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player uses a bucket on a block. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block blockClicked) {
        super(who);
        this.blockClicked = blockClicked;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
