// Stand-in for the Paper API interface org.bukkit.persistence.PersistentDataHolder.
package org.bukkit.persistence;

/** Something that carries a PersistentDataContainer. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
