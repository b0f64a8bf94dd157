// Stand-in for the Paper API interface org.bukkit.persistence.PersistentDataContainer.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Custom values stored on an item, entity or chunk under namespaced keys. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

}
