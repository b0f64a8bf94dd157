// Stand-in server part: Paper's CraftItem (a dropped item stack).
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in a world. */
public final class StandInItem extends StandInEntity implements Item {

    private final ItemStack stack;

    StandInItem(StandInServer server, UUID uuid, Location location, ItemStack stack) {
        super(server, EntityType.ITEM, uuid, location);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
