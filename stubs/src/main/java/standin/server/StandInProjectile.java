// Stand-in server part: Paper's CraftProjectile (arrows and the like).
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A projectile and its shooter. */
public class StandInProjectile extends StandInEntity implements Projectile {

    private ProjectileSource shooter;

    StandInProjectile(StandInServer server, EntityType type, UUID uuid, Location location) {
        super(server, type, uuid, location);
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource source) {
        this.shooter = source;
    }
}
