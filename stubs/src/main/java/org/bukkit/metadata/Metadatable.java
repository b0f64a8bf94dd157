// Stand-in for the Paper API interface org.bukkit.metadata.Metadatable.
package org.bukkit.metadata;

import java.util.List;

/** Something plugins can attach metadata to, by key and owning plugin. */
public interface Metadatable {

    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);
}
