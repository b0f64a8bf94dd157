package net.lorletix.battlepass.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

/** Menus, paging, confirm screen and chat prompts, on the stand-in server with the plugin running. */
class MenuTest {

    @TempDir
    File folder;
    StandInServer server;
    BattlePassCore core;
    StandInPlayer ann;
    /** Whether the last click / chat event of each raw slot (-1 = chat) ended cancelled. */
    final Map<Integer, Boolean> cancelled = new HashMap<>();

    @BeforeEach
    void start() {
        server = StandInServer.start(folder);
        ShadowBattlePassPlugin plugin = (ShadowBattlePassPlugin) server.loadPlugin(getClass().getClassLoader());
        core = plugin.core();
        ann = server.join("Ann");
        // MONITOR runs after the plugin's own handlers, so the map records each event's final
        // cancelled state.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void click(InventoryClickEvent e) { cancelled.put(e.getRawSlot(), e.isCancelled()); }
            @EventHandler(priority = EventPriority.MONITOR)
            public void chat(AsyncChatEvent e) { cancelled.put(-1, e.isCancelled()); }
        }, plugin);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** 3 rows: slot 0 counts clicks, slot 1 has no action, slot 2 is movable. */
    static final class Probe extends Menu {
        int clicks;
        Probe(BattlePassCore core, Player viewer) { super(core, viewer); }
        @Override protected Component title() { return Component.text("probe"); }
        @Override protected int rows() { return 3; }
        /**
         * Slot 0 has a click action, slot 1 only an item; slot 2 is left empty.
         */
        @Override protected void build() {
            set(0, new ItemStack(Material.STONE), e -> clicks++);
            set(1, new ItemStack(Material.DIRT));
        }
        @Override public boolean allowsItemMovement(int rawSlot) { return rawSlot == 2; }
    }

    /** 30 entries over 7 inner slots: 5 pages. */
    static final class Pages extends PaginatedMenu {
        final List<Integer> drawn = new ArrayList<>();
        Pages(BattlePassCore core, Player viewer) { super(core, viewer); }
        @Override protected Component title() { return Component.text("pages"); }
        @Override protected int rows() { return 3; }
        @Override protected int total() { return 30; }
        /**
         * Records which indices were drawn, so a test can check what each page holds.
         */
        @Override protected void drawEntry(int index, int slot) {
            drawn.add(index);
            set(slot, new ItemStack(Material.PAPER));
        }
    }

    @Test
    void clicksReachTheirHandlerAndAreCancelledExceptOnMovableSlots() {
        Probe menu = new Probe(core, ann);
        menu.open();
        server.click(ann, 0, ClickType.LEFT);
        server.click(ann, 1, ClickType.LEFT);
        server.click(ann, 2, ClickType.LEFT);
        // With 3 rows the menu takes raw slots 0 to 26, so 30 lies in the player's own inventory;
        // a shift-click there would push an item into the menu.
        server.click(ann, 30, ClickType.SHIFT_LEFT); // own inventory, shift into the menu
        // Only slot 0 has an action, so three clicks count once.
        assertEquals(1, menu.clicks);
        assertTrue(cancelled.get(0));
        assertTrue(cancelled.get(1));
        assertFalse(cancelled.get(2));
        assertTrue(cancelled.get(30));
        // The cancelled click leaves slot 1's item in place.
        assertEquals(Material.DIRT, menu.getInventory().getItem(1).getType());
    }

    @Test
    void pageIsClampedAndArrowsMoveWithinBounds() {
        Pages menu = new Pages(core, ann);
        // A page past the end, set before opening, is clamped to the last page, 4.
        menu.page = 99;
        menu.open();
        assertEquals(4, menu.page);
        // Page 4 starts at 4 × 7 = 28.
        assertEquals(List.of(28, 29), menu.drawn);
        // Slot 26 is the bottom-right corner of 3 rows and slot 18 the bottom-left, where the
        // arrows sit.
        assertNotEquals(Material.ARROW, menu.getInventory().getItem(26).getType()); // no "next" on the last page
        server.click(ann, 18, ClickType.LEFT); // "previous"
        // Ticks let the page change and redraw finish before checking.
        server.tick(2);
        assertEquals(3, menu.page);
        // Paging keeps the same menu object open rather than opening a new one.
        assertEquals(menu, ann.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void confirmRunsItsActionOnceAndCloses() {
        int[] runs = {0};
        // No cancel action is given, only the confirm action that counts its runs.
        ConfirmMenu menu = new ConfirmMenu(core, ann, Component.text("sure?"), List.of(), () -> runs[0]++, null);
        menu.open();
        server.click(ann, 11, ClickType.LEFT);
        // Calls the handler directly for a second click, so the confirm action must not run twice.
        menu.handle(11, null); // a second click before the close lands
        server.tick(2);
        assertEquals(1, runs[0]);
        assertNotEquals(menu, ann.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void promptTakesTheNextChatLineAndIsNotBroadcast() {
        List<String> answers = new ArrayList<>();
        // The next chat line from this player goes to the answer list, and that chat event is
        // cancelled.
        core.input().ask(ann, "admin.editor.ask-line", answers::add, null);
        server.chat(ann, "money: 100");
        server.tick(2);
        assertEquals(List.of("money: 100"), answers);
        assertTrue(cancelled.get(-1));
        // Once answered, the prompt is gone: the next line is ordinary chat and is not cancelled.
        server.chat(ann, "hello");
        server.tick(2);
        assertEquals(1, answers.size());
        assertFalse(cancelled.get(-1));
    }

    @Test
    void numberPromptRefusesTextAndExpiresAfterTheTimeout() throws InterruptedException {
        List<Long> numbers = new ArrayList<>();
        int[] cancels = {0};
        core.input().askNumber(ann, "admin.player.ask-xp", numbers::add, () -> cancels[0]++, "player", "Ann");
        // Text is refused without closing the prompt, so the number sent after it is still taken.
        server.chat(ann, "lots");
        server.chat(ann, "250");
        server.tick(2);
        assertEquals(List.of(250L), numbers);

        // A timeout of 1 ms, loaded into settings so the next prompt uses it.
        core.configs().main().set("gui.input-timeout", "1ms");
        core.settings().load(core.configs().main());
        core.input().askNumber(ann, "admin.player.ask-xp", numbers::add, () -> cancels[0]++);
        // Waits past the timeout; sweep then expires the prompt and runs its cancel action once.
        Thread.sleep(5);
        core.input().sweep();
        server.tick(2);
        assertEquals(1, cancels[0]);
        // After expiry the number is no longer taken.
        server.chat(ann, "7");
        server.tick(2);
        assertEquals(List.of(250L), numbers);
    }
}
