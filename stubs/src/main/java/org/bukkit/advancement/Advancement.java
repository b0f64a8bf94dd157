// Stand-in for the Paper API interface org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/** An advancement, by key (e.g. minecraft:story/mine_stone). */
public interface Advancement {

    NamespacedKey getKey();
}
