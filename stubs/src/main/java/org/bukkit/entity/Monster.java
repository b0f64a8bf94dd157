// Stand-in for the Paper API interface org.bukkit.entity.Monster.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends LivingEntity {
}
