// Stand-in server part: Paper's CraftEntity (an entity in a stand-in world).
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.StandInDataContainer;

/** An entity: type, id, location, persistent data (no metadata); a command sender that receives nothing. */
public class StandInEntity implements Entity {

    protected final StandInServer server;
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private final StandInDataContainer data = new StandInDataContainer();
    private boolean valid = true;
    private boolean dead;
    private boolean fromSpawner;

    StandInEntity(StandInServer server, EntityType type, UUID uuid, Location location) {
        this.server = server;
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /** The type's name in words ("Zombie Villager"), as the client shows an unnamed entity. */
    @Override
    public String getName() {
        StringBuilder out = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        StandInWorld from = (StandInWorld) location.getWorld();
        StandInWorld to = (StandInWorld) target.getWorld();
        if (from != to) {
            from.removeEntity(this);
            to.addEntity(this);
        }
        this.location = target.clone();
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            if (other == this || !other.isValid()) {
                continue;
            }
            Location at = other.getLocation();
            // Compares positions only, unlike Paper, which tests the other entities' bounding
            // boxes against this one's box grown by x, y and z.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                out.add(other);
            }
        }
        return out;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.scheduler().forEntity(this);
    }

    @Override
    public boolean fromMobSpawner() {
        return fromSpawner;
    }

    /** Stand-in control: marks the entity as spawned by a spawner. */
    public void setFromMobSpawner(boolean value) {
        this.fromSpawner = value;
    }

    @Override
    public boolean isValid() {
        return valid && !dead;
    }

    /** Stand-in control: the entity died (it stays in no world afterwards). */
    public void setDead() {
        this.dead = true;
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    @Override
    public void remove() {
        valid = false;
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    void invalidate() {
        valid = false;
    }

    // ===== metadata (nothing stamps any on a stand-in entity) =====

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return List.of();
    }

    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    // ===== command sender =====

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permissions().has(uuid, name, isOp());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.permissions().effective(uuid, isOp());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + uuid + "}";
    }
}
