// Stand-in for the Paper API class org.bukkit.event.player.PlayerBucketEmptyEvent.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player empties a bucket. */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Material bucket;

    public PlayerBucketEmptyEvent(Player who, Block blockClicked, Material bucket) {
        super(who, blockClicked);
        this.bucket = bucket;
    }

    public Material getBucket() {
        return bucket;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
