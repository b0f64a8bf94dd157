// Stand-in server part: what vanilla does with a click in a container (the part of ServerGamePacketListenerImpl
// that Paper turns into InventoryClickEvent actions).
package standin.server;

import java.util.Map;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The action a click means, and carrying it out when no handler cancelled it. */
final class Clicks {

    private Clicks() {
    }

    static InventoryAction action(StandInView view, int raw, ClickType type) {
        ItemStack cursor = view.getCursor();
        if (raw == -999) {
            if (cursor == null) {
                return InventoryAction.NOTHING;
            }
            return type.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        ItemStack item = view.getInventory(raw).getItem(view.convertSlot(raw));
        if (type.isShiftClick()) {
            return item == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        // Number keys, double clicks, middle clicks and drop keys all come out UNKNOWN here, where
        // Paper gives them actions such as HOTBAR_SWAP, COLLECT_TO_CURSOR, CLONE_STACK and
        // DROP_ONE_SLOT.
        if (type != ClickType.LEFT && type != ClickType.RIGHT) {
            return InventoryAction.UNKNOWN;
        }
        boolean right = type == ClickType.RIGHT;
        if (item == null && cursor == null) {
            return InventoryAction.NOTHING;
        }
        if (cursor == null) {
            return right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (item == null) {
            return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (item.isSimilar(cursor)) {
            if (right) {
                return InventoryAction.PLACE_ONE;
            }
            return item.getAmount() + cursor.getAmount() <= item.getMaxStackSize()
                    ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        }
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    static void apply(StandInView view, int raw, ClickType type, InventoryAction action) {
        ItemStack cursor = view.getCursor();
        if (raw == -999) {
            if (cursor != null) {
                ItemStack drop = cursor.clone();
                if (action == InventoryAction.DROP_ONE_CURSOR) {
                    drop.setAmount(1);
                    ItemStack rest = cursor.clone();
                    rest.setAmount(cursor.getAmount() - 1);
                    view.setCursor(rest.getAmount() > 0 ? rest : null);
                } else {
                    view.setCursor(null);
                }
                view.getPlayer().getWorld().dropItemNaturally(view.getPlayer().getLocation(), drop);
            }
            return;
        }
        Inventory inv = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack item = inv.getItem(slot);
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(item.clone());
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int take = (item.getAmount() + 1) / 2;
                ItemStack taken = item.clone();
                taken.setAmount(take);
                view.setCursor(taken);
                ItemStack rest = item.clone();
                rest.setAmount(item.getAmount() - take);
                inv.setItem(slot, rest.getAmount() > 0 ? rest : null);
            }
            case PLACE_ALL -> {
                ItemStack placed = cursor.clone();
                placed.setAmount(cursor.getAmount() + (item == null ? 0 : item.getAmount()));
                inv.setItem(slot, placed);
                view.setCursor(null);
            }
            case PLACE_SOME -> {
                int room = item.getMaxStackSize() - item.getAmount();
                ItemStack placed = item.clone();
                placed.setAmount(item.getMaxStackSize());
                inv.setItem(slot, placed);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - room);
                view.setCursor(rest);
            }
            case PLACE_ONE -> {
                ItemStack placed = cursor.clone();
                placed.setAmount(item == null ? 1 : item.getAmount() + 1);
                inv.setItem(slot, placed);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - 1);
                view.setCursor(rest.getAmount() > 0 ? rest : null);
            }
            case SWAP_WITH_CURSOR -> {
                inv.setItem(slot, cursor);
                view.setCursor(item.clone());
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                inv.setItem(slot, null);
                // The other inventory fills from slot 0 upward, topping up similar stacks first,
                // whereas vanilla's chest menu fills the player's inventory from its last slot
                // backward; the single stack passed sits at index 0, so that key holds whatever
                // did not fit.
                Map<Integer, ItemStack> left = other.addItem(item.clone());
                if (!left.isEmpty()) {
                    inv.setItem(slot, left.get(0));
                }
            }
            default -> {
                // Nothing moves.
            }
        }
    }
}
