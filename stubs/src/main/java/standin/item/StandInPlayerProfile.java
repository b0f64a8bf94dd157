// Stand-in for Paper's CraftPlayerProfile: a PlayerProfile kept in memory (never looked up online).
package standin.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

/** An id and/or a name, and properties by name; equal when all three match. */
public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    /** Throws IllegalArgumentException when both are null, as Paper does. */
    public StandInPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either name or uuid must be provided");
        }
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return new LinkedHashSet<>(properties.values());
    }

    /** Replaces any property of the same name. */
    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPlayerProfile other && Objects.equals(id, other.id)
                && Objects.equals(name, other.name) && described().equals(other.described());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, described());
    }

    /** The properties as comparable text (ProfileProperty has no equals). */
    private Map<String, String> described() {
        Map<String, String> out = new LinkedHashMap<>();
        properties.forEach((k, p) -> out.put(k, p.getValue() + "|" + p.getSignature()));
        return out;
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + ", properties=" + properties.keySet() + "}";
    }
}
