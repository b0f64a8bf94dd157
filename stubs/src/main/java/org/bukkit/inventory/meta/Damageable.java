// Stand-in for the Paper API interface org.bukkit.inventory.meta.Damageable.
package org.bukkit.inventory.meta;

/** The wear of an item; every stand-in meta is one, as every CraftBukkit meta is. */
public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
