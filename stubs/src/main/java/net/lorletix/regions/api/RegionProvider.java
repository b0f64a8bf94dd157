// Stand-in for the ShadowRegions API interface net.lorletix.regions.api.RegionProvider (no registry serves it).
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;

/** The region service ShadowRegions registers; only the method RegionBridge calls. */
public interface RegionProvider {

    /** Ids of the regions that hold this point. */
    List<String> regionsAt(Location location);
}
