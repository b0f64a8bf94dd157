// Stand-in server part: Paper's CraftFirework.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket; setting its meta and detonating it are noted in its world's log. */
public final class StandInFirework extends StandInProjectile implements Firework {

    private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();

    StandInFirework(StandInServer server, UUID uuid, Location location) {
        super(server, EntityType.FIREWORK_ROCKET, uuid, location);
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) meta.clone();
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = (FireworkMeta) meta.clone();
        ((StandInWorld) getWorld()).note("firework power " + meta.getPower() + ", " + meta.getEffects().size()
                + " effect(s)");
    }

    @Override
    public void detonate() {
        ((StandInWorld) getWorld()).note("firework detonated");
        // The rocket is removed at once here; Paper instead ends its flight so it bursts on the
        // next tick.
        remove();
    }
}
