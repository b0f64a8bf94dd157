// Stand-in for the Paper API interface org.bukkit.entity.Entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

/** Anything in a world: a mob, a player, a dropped item. */
public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {

    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    EntityScheduler getScheduler();

    /** Whether a spawner spawned this entity (Paper). */
    boolean fromMobSpawner();

    boolean isValid();

    void remove();
}
