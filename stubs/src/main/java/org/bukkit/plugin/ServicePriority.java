// Stand-in for the Paper API enum org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

/** Order among providers of the same service: Highest wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
