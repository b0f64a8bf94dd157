// Stand-in for the Paper API interface org.bukkit.entity.AnimalTamer.
package org.bukkit.entity;

import java.util.UUID;

/** Something that can tame an animal (a human). */
public interface AnimalTamer {

    String getName();

    UUID getUniqueId();
}
