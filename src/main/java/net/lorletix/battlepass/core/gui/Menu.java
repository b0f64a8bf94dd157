package net.lorletix.battlepass.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu shown to one player. Subclasses give {@link #title()}, {@link #rows()} and
 * {@link #build()}; the inventory is created only in {@link #open()}, so the constructor of a
 * subclass may set the fields those three read after {@code super(core, viewer)}.
 *
 * <p>Clicks on a slot filled with {@link #set(int, ItemStack, Consumer)} reach its handler
 * through {@link MenuManager}, which cancels them.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final BattlePassCore core;
    protected final Player viewer;

    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private Menu parent;
    /** Set by close() while build() runs: the menu is then not shown. */
    private boolean aborted;

    protected Menu(BattlePassCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    /** Height in rows, 1..6. */
    protected abstract int rows();

    /** Fills the inventory with set/paint/frame. */
    protected abstract void build();

    // ===== Drawing =====

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        inventory.setItem(slot, item);
        if (action == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, action);
        }
    }

    /** Fills the border: first and last row, first and last column. */
    protected void frame(Material material) {
        int rows = inventory.getSize() / 9;
        ItemStack filler = filler(material);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            int row = slot / 9;
            int col = slot % 9;
            if (row == 0 || row == rows - 1 || col == 0 || col == 8) set(slot, filler);
        }
    }

    /** Fills exactly these slots with a blank pane. */
    protected void paint(int[] slots, Material material) {
        ItemStack filler = filler(material);
        for (int slot : slots) set(slot, filler);
    }

    private static ItemStack filler(Material material) {
        return ItemBuilder.of(material).name(Component.empty()).hideAll().build();
    }

    // ===== Text, in the viewer's language =====

    protected Component text(String key, Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    protected List<Component> lore(String key, Object... placeholders) {
        return core.messages().renderLines(viewer, key, placeholders);
    }

    /** A raw MiniMessage string from config (display names, descriptions). */
    protected Component mini(String raw) {
        return core.messages().parse(raw);
    }

    protected Locale locale() {
        return core.messages().locale(viewer);
    }

    // ===== Feedback sounds =====

    protected void click() {
        MessageService.play(viewer, "ui.button.click 0.5 1.2");
    }

    protected void success() {
        MessageService.play(viewer, "entity.experience_orb.pickup 0.7 1.2");
    }

    protected void bigSuccess() {
        MessageService.play(viewer, "entity.player.levelup 0.7 1.4");
    }

    protected void error() {
        MessageService.play(viewer, "entity.villager.no 0.7 1.0");
    }

    protected void page() {
        MessageService.play(viewer, "item.book.page_turn 0.8 1.0");
    }

    // ===== Lifecycle =====

    /** Creates the inventory from rows() and title(), draws it and shows it to the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        handlers.clear();
        aborted = false;
        build();
        if (aborted) return;
        viewer.openInventory(inventory);
        MenuManager.opened(this);
    }

    /** Opens the menu a tick later (never open an inventory from inside a click). */
    protected void openLater(Menu menu) {
        core.scheduler().entityLater(menu.viewer, menu::open, 1L);
    }

    /** Sets the menu {@link #back()} returns to; returns this menu. */
    public Menu parent(Menu parent) {
        this.parent = parent;
        return this;
    }

    protected Menu parent() {
        return parent;
    }

    /** Back to the parent menu, or closed when there is none. */
    protected void back() {
        if (parent != null) {
            openLater(parent);
        } else {
            close();
        }
    }

    /** Closes the menu on the next tick, if the viewer still has it open. */
    protected void close() {
        aborted = true;
        core.scheduler().entity(viewer, () -> {
            if (showing()) viewer.closeInventory();
        });
    }

    /** Redraws in place: same inventory, same title. */
    protected void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        inventory.clear();
        handlers.clear();
        build();
    }

    /** Builds a new inventory (new title and height) and shows it, a tick later. */
    protected void reopen() {
        openLater(this);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Called when the viewer closes this menu or another inventory replaces it. */
    public void onClose() {
    }

    /** Whether the viewer may take and place items in this top slot. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /** Whether shift-clicks and drags may move items from the player's inventory into the menu. */
    public boolean allowsExternalInsert() {
        return false;
    }

    // ===== Used by MenuManager =====

    void handle(int rawSlot, InventoryClickEvent event) {
        Consumer<InventoryClickEvent> action = handlers.get(rawSlot);
        if (action != null) action.accept(event);
    }

    void closed(Inventory closing) {
        // una riapertura dello stesso menu chiude il vecchio inventario: non e' una chiusura
        if (!closing.equals(inventory)) return;
        MenuManager.forget(this);
        onClose();
    }

    boolean showing() {
        return inventory != null && viewer.isOnline()
                && inventory.equals(viewer.getOpenInventory().getTopInventory());
    }

    /** The periodic redraw: skipped where the viewer moves items, which a redraw would undo. */
    void redraw() {
        if (!showing()) {
            MenuManager.forget(this);
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (allowsItemMovement(slot)) return;
        }
        refresh();
    }
}
