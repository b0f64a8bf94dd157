// Stand-in for the Paper API enum org.bukkit.inventory.EquipmentSlot.
package org.bukkit.inventory;

/** The slots an entity wears or holds items in. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
