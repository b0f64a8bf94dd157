// Stand-in server part: Paper's CraftMonster (the hostile mobs).
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;

/** A hostile mob. */
public class StandInMonster extends StandInLiving implements Monster {

    StandInMonster(StandInServer server, EntityType type, UUID uuid, Location location) {
        super(server, type, uuid, location);
    }
}
