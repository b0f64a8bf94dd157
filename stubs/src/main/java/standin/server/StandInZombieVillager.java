// Stand-in server part: Paper's CraftVillagerZombie.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ZombieVillager;

/** A zombie villager and the player curing it, if any. */
public final class StandInZombieVillager extends StandInMonster implements ZombieVillager {

    private OfflinePlayer conversionPlayer;

    StandInZombieVillager(StandInServer server, UUID uuid, Location location) {
        super(server, EntityType.ZOMBIE_VILLAGER, uuid, location);
    }

    @Override
    public OfflinePlayer getConversionPlayer() {
        return conversionPlayer;
    }

    @Override
    public void setConversionPlayer(OfflinePlayer conversionPlayer) {
        this.conversionPlayer = conversionPlayer;
    }
}
