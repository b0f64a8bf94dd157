// Stand-in for the Paper API interface org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, effects and a line of sight. */
public interface LivingEntity extends Entity, ProjectileSource {

    boolean addPotionEffect(PotionEffect effect);

    /** The entity this one is looking at within maxDistance blocks, or null. */
    Entity getTargetEntity(int maxDistance);

    Player getKiller();
}
