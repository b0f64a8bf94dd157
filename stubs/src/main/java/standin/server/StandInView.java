// Stand-in server part: Paper's CraftInventoryView (a top inventory over the player's own).
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots as in a chest view: 0..top-1 are the top inventory, then the player's storage rows (slots 9-35),
 * then the hotbar (slots 0-8).
 */
public final class StandInView implements InventoryView {

    private final StandInPlayer player;
    private final Inventory top;
    private final Component title;

    StandInView(StandInPlayer player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public ItemStack getCursor() {
        return player.cursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        player.cursor(item);
    }

    @Override
    public Component title() {
        return title;
    }
}
