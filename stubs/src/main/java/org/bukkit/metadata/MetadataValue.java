// Stand-in for the Paper API interface org.bukkit.metadata.MetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plugin attached to a metadatable object. */
public interface MetadataValue {

    String asString();

    Plugin getOwningPlugin();
}
