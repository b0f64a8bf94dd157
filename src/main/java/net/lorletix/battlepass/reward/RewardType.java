package net.lorletix.battlepass.reward;

import org.bukkit.Material;

/**
 * Everything a single reward entry can DO.
 *
 * <p>Each entry carries its own effect. Add a type here, handle it in
 * {@link Reward}'s parser and once in {@code RewardService}.
 *
 * <p>The icon is what a menu displays when an entry has no custom item.
 */
public enum RewardType {

    /**
     * A configurable item. The only type that can fill an inventory, so it is the
     * only one a menu must reserve a slot for (see {@link #needsInventorySpace()}).
     */
    ITEM(Material.CHEST),

    /** Server economy balance. */
    MONEY(Material.GOLD_INGOT),

    /** Plugin-owned coins. */
    COINS(Material.SUNFLOWER),

    /**
     * Tokens in an optional token currency. Not delivered when the economy has
     * tokens switched off. {@code text}: currency; {@code amount}: tokens.
     */
    TOKEN(Material.GOLD_NUGGET),

    /** XP to the active battle pass. */
    XP(Material.EXPERIENCE_BOTTLE),

    /** Vanilla player XP. {@code text}: {@code levels} for levels, anything else for raw XP points. */
    VANILLA_XP(Material.EXPERIENCE_BOTTLE),

    /**
     * Commands dispatched through Bukkit. Each line steers its own executor:
     * a {@code [CONSOLE]} / {@code console:} prefix or no prefix runs as the
     * console; {@code [PLAYER]} / {@code player:} casts it as the reward's owner.
     * {@code <player>} / {@code %player%} name the owner, {@code <uuid>} their id.
     */
    COMMAND(Material.COMMAND_BLOCK),

    /** Grant a permission for a duration. */
    PERMISSION(Material.NAME_TAG),

    /** A crate key. {@code text}: crate id; {@code amount}: keys. */
    CRATE_KEY(Material.TRIPWIRE_HOOK),

    /** A temporary booster. {@code amount} = multiplier, {@code duration}. */
    BOOSTER(Material.BLAZE_POWDER),

    /** Jump the pass this many tiers. */
    TIER(Material.LADDER),

    /** Bonus quest rerolls. */
    REROLL(Material.CLOCK),

    /**
     * Pick {@code picks} of the children at random, weighted by each child's
     * {@code weight}; when all weights are zero, children are equally likely.
     */
    RANDOM(Material.ENDER_PEARL),

    /**
     * The player CHOOSES one of the children from a menu. Distinct from
     * {@link #RANDOM}, which rolls for them.
     */
    CHOICE(Material.CHEST_MINECART),

    /** A named group of other rewards, granted together. */
    BUNDLE(Material.BUNDLE),

    /** Sends the player a message. {@code text}: the message. */
    MESSAGE(Material.PAPER),

    /** Broadcasts a message to the whole server. Use sparingly. */
    BROADCAST(Material.BELL),

    /** A title on the player's screen. {@code text}: "title|subtitle". */
    TITLE(Material.OAK_SIGN),

    /** A sound the player hears. {@code text}: the sound spec. */
    SOUND(Material.NOTE_BLOCK),

    /** Launches a firework at the player. {@code text}: hex colour, e.g. "#RRGGBB". Decorative. */
    FIREWORK(Material.FIREWORK_ROCKET),

    /** A temporary potion effect. {@code text}: "SPEED seconds level". */
    EFFECT(Material.POTION);

    /**
     * Set once per constant. Several types share a material (XP and VANILLA_XP both use
     * EXPERIENCE_BOTTLE), so the icon alone cannot tell types apart.
     */
    private final Material icon;

    RewardType(Material icon) {
        this.icon = icon;
    }

    /** The material shown when a reward of this type has no item of its own. */
    public Material icon() {
        return icon;
    }

    /** Whether granting this type can need free inventory slots. */
    public boolean needsInventorySpace() {
        // False for BUNDLE, RANDOM and CHOICE even though their children may be items. A caller
        // must walk the children, as RewardService.fits does through collectItems.
        return this == ITEM;
    }
}
