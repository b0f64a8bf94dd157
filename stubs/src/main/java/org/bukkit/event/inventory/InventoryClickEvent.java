// Stand-in for the Paper API class org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open view, by raw slot (top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ClickType click;
    private final InventoryAction action;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;
    private final InventoryType.SlotType slotType;

    /** The slot type follows from the raw slot: outside, the top inventory, the hotbar or the rest. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        // Bukkit has no such constructor; its callers pass the slot type. Here the type is
        // derived: with a 27-slot chest, raw slots 54 and up are QUICKBAR and all others from 0
        // are CONTAINER, never ARMOR, RESULT or FUEL.
        this(view, rawSlot < 0 ? InventoryType.SlotType.OUTSIDE
                : rawSlot >= view.getTopInventory().getSize() + 27 ? InventoryType.SlotType.QUICKBAR
                : InventoryType.SlotType.CONTAINER, rawSlot, click, action);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click,
                               InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.clickedInventory = rawSlot < 0 ? null : view.getInventory(rawSlot);
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
