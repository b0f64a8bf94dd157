// Stand-in for the Paper API interface org.bukkit.projectiles.ProjectileSource.
package org.bukkit.projectiles;

/** Whatever shot a projectile (a living entity, a dispenser). */
public interface ProjectileSource {
}
