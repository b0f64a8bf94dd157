/*
 * Holds one season track's settings as immutable fields, built either from a configuration section
 * by parse or as a fixed free default by fallbackFree. Parse reads flat keys plus an optional
 * purchase subsection. It fills each absent value with a default, some of them chosen by whether
 * the track is free, and passes icon-item and condition parsing to ItemSpec and Conditions along
 * with the caller's context string. The accessors return stored values, except purchasable, which
 * also checks the prices.
 */
package net.lorletix.battlepass.season;

import java.util.List;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.util.ItemSpec;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** A season track, such as the free or a purchasable one. */
public final class Track {
    private final String id;
    private final String display;
    private final List<String> description;
    private final Material icon;
    private final ItemSpec iconSpec;
    private final boolean free;
    private final String permission;
    private final boolean purchasable;
    private final double price;
    private final String currency;
    private final long coinPrice;
    private final boolean retroactive;
    private final List<Condition> conditions;
    private final int order;
    private final String color;

    /**
     * The constructor is private, so parse and fallbackFree are the only ways to build a track; it
     * stores the given lists as they are.
     */
    private Track(String id, String display, List<String> description, Material icon, ItemSpec iconSpec, boolean free,
                  String permission, boolean purchasable, double price, String currency, long coinPrice,
                  boolean retroactive, List<Condition> conditions, int order, String color) {
        this.id = id;
        this.display = display;
        this.description = description;
        this.icon = icon;
        this.iconSpec = iconSpec;
        this.free = free;
        this.permission = permission;
        this.purchasable = purchasable;
        this.price = price;
        this.currency = currency;
        this.coinPrice = coinPrice;
        this.retroactive = retroactive;
        this.conditions = conditions;
        this.order = order;
        this.color = color;
    }

    /**
     * defaultOrder is used only when the section has no order key; context is passed on to the
     * icon-item and condition parsers.
     */
    static Track parse(BattlePassCore core, String id, ConfigurationSection section, int defaultOrder, String context) {
        // The default key wins over free: default false with free true gives a non-free track, and
        // with neither key set the track is not free.
        boolean free = section.getBoolean("default", section.getBoolean("free", false));
        ConfigurationSection purchase = section.getConfigurationSection("purchase");
        // The icon name is upper-cased before matching; an unknown name yields null here and is
        // replaced below by LIME_DYE for free tracks or GOLD_INGOT otherwise.
        Material icon = Material.matchMaterial(section.getString("icon", free ? "LIME_DYE" : "GOLD_INGOT").toUpperCase(Locale.ROOT));
        return new Track(
                id,
                section.getString("display", "<white>" + id),
                section.getStringList("description"),
                icon != null ? icon : (free ? Material.LIME_DYE : Material.GOLD_INGOT),
                ItemSpec.parseAny(core, section, "icon-item", context + " icon"),
                free,
                section.getString("permission"),
                purchase != null && purchase.getBoolean("enabled", true),
                purchase == null ? 0 : purchase.getDouble("price", 0),
                purchase == null ? null : purchase.getString("currency"),
                purchase == null ? 0 : purchase.getLong("pass-coins", 0),
                section.getBoolean("unlock-retroactive", true),
                Conditions.parse(core, section.getStringList("conditions"), context),
                section.getInt("order", defaultOrder),
                section.getString("color", free ? "<green>" : "<gold>"));
    }

    /** A built-in free track. */
    static Track fallbackFree() {
        // Free, not purchasable and retroactive, with no description, conditions, icon item or
        // permission, and order 0.
        return new Track("free", "<green>Free", List.of(), Material.LIME_DYE, null, true,
                null, false, 0, null, 0, true, List.of(), 0, "<green>");
    }

    public String id() { return id; }
    public String display() { return display; }
    public List<String> description() { return description; }
    public Material icon() { return icon; }
    public ItemSpec iconSpec() { return iconSpec; }
    public boolean free() { return free; }
    public String permission() { return permission; }
    /**
     * The purchasable flag alone is not enough: a purchase section that is enabled but has price 0
     * and pass-coins 0 still reports false here.
     */
    public boolean purchasable() { return purchasable && (price > 0 || coinPrice > 0); }
    public double price() { return price; }
    public String currency() { return currency; }
    public long coinPrice() { return coinPrice; }
    public boolean retroactive() { return retroactive; }
    public List<Condition> conditions() { return conditions; }
    public int order() { return order; }
    public String color() { return color; }
}
