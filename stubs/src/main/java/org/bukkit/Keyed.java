// Stand-in for the Paper API interface org.bukkit.Keyed.
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
