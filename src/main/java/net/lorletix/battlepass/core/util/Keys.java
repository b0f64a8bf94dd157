package net.lorletix.battlepass.core.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Persistent data keys stamped onto items, kept in a single place so every user agrees on each tag.
 * Set by {@link #install(Plugin)}.
 */
public final class Keys {
    /**
     * All keys stay null until install runs, so it must run before any item is tagged or read.
     */
    public static NamespacedKey PASS_ITEM;
    public static NamespacedKey VOUCHER;
    public static NamespacedKey VOUCHER_SEASON;
    public static NamespacedKey BOOSTER;
    public static NamespacedKey REWARD_ID;
    public static NamespacedKey MENU_ACTION;
    public static NamespacedKey PLACED_BY_PLAYER;

    private Keys() {
    }

    /**
     * The string names are what get stored on items. Renaming one strands tags already written
     * under the old name.
     */
    public static void install(Plugin plugin) {
        PASS_ITEM = new NamespacedKey(plugin, "pass_item");
        VOUCHER = new NamespacedKey(plugin, "voucher");
        VOUCHER_SEASON = new NamespacedKey(plugin, "voucher_season");
        BOOSTER = new NamespacedKey(plugin, "booster");
        REWARD_ID = new NamespacedKey(plugin, "reward_id");
        MENU_ACTION = new NamespacedKey(plugin, "menu_action");
        PLACED_BY_PLAYER = new NamespacedKey(plugin, "placed");
    }
}
