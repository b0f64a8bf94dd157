// Stand-in server part: Paper's CraftLivingEntity.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/** A living entity: effects, a killer, and what it looks at (the nearest entity along its facing). */
public class StandInLiving extends StandInEntity implements LivingEntity {

    private Player killer;

    StandInLiving(StandInServer server, EntityType type, UUID uuid, Location location) {
        super(server, type, uuid, location);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // The effect is dropped in this stub, unlike Paper, which applies it to the entity.
        return true;
    }

    @Override
    public Entity getTargetEntity(int maxDistance) {
        // Eye height is 1.62 for every type here, and a target is a sphere of radius 1 around a
        // point 0.9 above its feet, where Paper traces against each entity's own eye height and
        // bounding box.
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity other : getWorld().getEntities()) {
            if (other == this || !other.isValid()) {
                continue;
            }
            Location at = other.getLocation().add(0, 0.9, 0);
            double vx = at.getX() - eye.getX();
            double vy = at.getY() - eye.getY();
            double vz = at.getZ() - eye.getZ();
            double t = vx * dx + vy * dy + vz * dz;
            if (t < 0 || t > maxDistance) {
                continue;
            }
            double px = vx - t * dx;
            double py = vy - t * dy;
            double pz = vz - t * dz;
            if (px * px + py * py + pz * pz <= 1.0 && t < bestT) {
                best = other;
                bestT = t;
            }
        }
        return best;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    /** Stand-in control: who killed this entity. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
