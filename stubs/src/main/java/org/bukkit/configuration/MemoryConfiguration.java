// Stand-in for the Paper API class org.bukkit.configuration.MemoryConfiguration.
package org.bukkit.configuration;

/** The root section of a configuration held in memory. */
public class MemoryConfiguration extends MemorySection {

    public MemoryConfiguration() {
        super();
    }
}
