// Stand-in for the Paper API interface org.bukkit.metadata.Metadatable.
package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Something plugins can attach metadata to, by key and owning plugin. */
public interface Metadatable {

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);

    void removeMetadata(String metadataKey, Plugin owningPlugin);
}
