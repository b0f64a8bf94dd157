// Stand-in for the Paper API interface com.destroystokyo.paper.profile.PlayerProfile.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

/** A game profile: id, name and properties (the skin texture among them). */
public interface PlayerProfile {

    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
