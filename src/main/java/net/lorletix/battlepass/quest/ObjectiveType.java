package net.lorletix.battlepass.quest;

import java.util.Locale;

/**
 * Everything a quest can track. Each type declares:
 *
 * <ul>
 *   <li>its {@link Filter} — whether it looks for a material, an entity type,
 *       a free-text name, or nothing at all;</li>
 *   <li>its display unit for progress lines ("90/150 blocks").</li>
 * </ul>
 *
 * <p>The {@code filter} drives validation in {@link Objective}: warnings are
 * logged when a quest declares a target the matcher can never satisfy, instead
 * of silently loading a quest that cannot be completed.</p>
 */
public enum ObjectiveType {

    // Mining / world
    BLOCK_BREAK(Filter.MATERIAL, "blocks"),
    BLOCK_PLACE(Filter.MATERIAL, "blocks"),
    ORE_MINE(Filter.MATERIAL, "ores"),
    CROP_HARVEST(Filter.MATERIAL, "crops"),
    LOG_CHOP(Filter.MATERIAL, "logs"),
    SHEAR_SHEEP(Filter.NONE, "sheep"),
    BUCKET_FILL(Filter.MATERIAL, "buckets"),
    BUCKET_EMPTY(Filter.MATERIAL, "buckets"),

    // Combat
    MOB_KILL(Filter.ENTITY, "mobs"),
    PLAYER_KILL(Filter.NONE, "players"),
    BOSS_KILL(Filter.ENTITY, "bosses"),
    MYTHIC_KILL(Filter.NAME, "mobs"),
    CUSTOM_MOB_KILL(Filter.NAME, "mobs"),
    CUSTOM_BOSS_KILL(Filter.NAME, "bosses"),
    ANIMAL_BREED(Filter.ENTITY, "animals"),
    ANIMAL_TAME(Filter.ENTITY, "animals"),
    DAMAGE_DEAL(Filter.ENTITY, "damage"),
    DAMAGE_TAKEN(Filter.NONE, "damage"),
    MOB_SPAWNER_BREAK(Filter.NONE, "spawners"),

    // Crafting / items
    ITEM_CRAFT(Filter.MATERIAL, "items"),
    ITEM_SMELT(Filter.MATERIAL, "items"),
    ITEM_ENCHANT(Filter.MATERIAL, "items"),
    ITEM_CONSUME(Filter.MATERIAL, "items"),
    ITEM_PICKUP(Filter.MATERIAL, "items"),
    ITEM_DROP(Filter.MATERIAL, "items"),
    ITEM_BREW(Filter.MATERIAL, "potions"),
    ITEM_FISH(Filter.MATERIAL, "catches"),
    ITEM_REPAIR(Filter.MATERIAL, "items"),
    VILLAGER_TRADE(Filter.MATERIAL, "trades"),

    // Movement
    DISTANCE_WALK(Filter.NONE, "blocks"),
    DISTANCE_SPRINT(Filter.NONE, "blocks"),
    DISTANCE_SWIM(Filter.NONE, "blocks"),
    DISTANCE_FLY(Filter.NONE, "blocks"),
    DISTANCE_BOAT(Filter.NONE, "blocks"),
    DISTANCE_MINECART(Filter.NONE, "blocks"),
    DISTANCE_HORSE(Filter.NONE, "blocks"),
    JUMP(Filter.NONE, "jumps"),

    // Exploration
    VISIT_BIOME(Filter.NAME, "biomes"),
    VISIT_WORLD(Filter.NAME, "worlds"),
    PLAYTIME(Filter.NONE, "minutes"),
    LOGIN(Filter.NONE, "days"),
    DEATH(Filter.NONE, "deaths"),
    SLEEP(Filter.NONE, "nights"),
    CHAT_MESSAGE(Filter.NAME, "messages"),
    COMMAND_RUN(Filter.NAME, "commands"),

    // Progression bridges
    VANILLA_LEVEL(Filter.NONE, "levels"),
    ADVANCEMENT(Filter.NAME, "advancements"),
    RAID_WIN(Filter.NONE, "raids"),
    VOTE(Filter.NAME, "votes"),
    VILLAGER_CURE(Filter.NONE, "villagers"),

    // Interaction
    CONTAINER_OPEN(Filter.MATERIAL, "containers"),
    ANVIL_USE(Filter.NONE, "uses"),
    GRINDSTONE_USE(Filter.NONE, "uses"),
    SMITHING_USE(Filter.NONE, "uses"),
    PORTAL_ENTER(Filter.NAME, "portals"),
    FIREWORK_LAUNCH(Filter.NONE, "fireworks"),

    // Economy
    MONEY_EARN(Filter.NAME, "money"),
    MONEY_SPEND(Filter.NAME, "money"),
    SHOP_BUY(Filter.MATERIAL, "purchases"),
    SHOP_SELL(Filter.MATERIAL, "sales"),
    AUCTION_SELL(Filter.NONE, "sales"),
    BANK_DEPOSIT(Filter.NONE, "money"),
    CRYPTO_BUY(Filter.NAME, "money"),
    CRYPTO_SELL(Filter.NAME, "money"),
    CRYPTO_PROFIT(Filter.NAME, "money"),
    PORTFOLIO_VALUE(Filter.NONE, "money"),

    // Tokens
    TOKEN_EARN(Filter.NAME, "tokens"),
    TOKEN_SPEND(Filter.NAME, "tokens"),
    TOKEN_HOLD(Filter.NAME, "tokens"),

    // Plugin ecosystem
    ISLAND_LEVEL(Filter.NONE, "levels"),
    ISLAND_MISSION(Filter.NAME, "missions"),
    CRATE_OPEN(Filter.NAME, "crates"),
    REGION_ENTER(Filter.NAME, "regions"),

    // Structural
    QUEST_COMPLETE(Filter.NAME, "quests"),
    TIER_REACH(Filter.NONE, "tiers"),
    CHALLENGE_HELP(Filter.NAME, "contributions"),

    /** Fallback for gameplay not covered by the other types. */
    CUSTOM(Filter.NAME, "times");

    /** What the {@code target} list of an objective means for this type. */
    public enum Filter { NONE, MATERIAL, ENTITY, NAME }

    /**
     * Decides how Objective validates targets: MATERIAL against Material, ENTITY against
     * EntityType, NAME not at all, and NONE warns if any are given.
     */
    private final Filter filter;
    private final String unit;
    private final String key;

    ObjectiveType(Filter filter, String unit) {
        this.filter = filter;
        this.unit = unit;
        // The key is the constant name lowercased once. Renaming a constant changes both its key
        // and the type name accepted in config.
        this.key = name().toLowerCase(Locale.ROOT);
    }

    /** Lowercase name of this type. */
    public String key() {
        return key;
    }

    public Filter filter() {
        return filter;
    }

    /** Plural noun for progress lines. */
    public String unit() {
        return unit;
    }

    /**
     * Whether this kind of objective measures an amount (distance, damage,
     * money, tokens, levels, …) rather than counting single events.
     */
    public boolean amountBased() {
        // Only the types listed here measure amounts. A new type counts single events unless it is
        // added here.
        return switch (this) {
            case DAMAGE_DEAL, DAMAGE_TAKEN,
                    DISTANCE_WALK, DISTANCE_SPRINT, DISTANCE_SWIM, DISTANCE_FLY,
                    DISTANCE_BOAT, DISTANCE_MINECART, DISTANCE_HORSE,
                    PLAYTIME, VANILLA_LEVEL,
                    MONEY_EARN, MONEY_SPEND, BANK_DEPOSIT,
                    CRYPTO_BUY, CRYPTO_SELL, CRYPTO_PROFIT, PORTFOLIO_VALUE,
                    TOKEN_EARN, TOKEN_SPEND, TOKEN_HOLD,
                    ISLAND_LEVEL, TIER_REACH, CHALLENGE_HELP -> true;
            default -> false;
        };
    }

    /** Amount-based types whose value is an ABSOLUTE level, not a delta. */
    public boolean absolute() {
        // Every type here is also listed in amountBased(); keep it that way when adding absolute
        // types.
        return this == TIER_REACH || this == ISLAND_LEVEL || this == VANILLA_LEVEL
                || this == PORTFOLIO_VALUE || this == TOKEN_HOLD;
    }

    /** Lenient parse: accepts {@code block break}, {@code BLOCK-BREAK}, {@code block_break}. */
    public static ObjectiveType of(String raw) {
        // A missing YAML type arrives as null and yields null.
        if (raw == null) return null;
        try {
            // Hyphens and spaces become underscores after uppercasing, so " Block-Break " gives
            // BLOCK_BREAK. The compact one-line form splits on whitespace first, so "block break"
            // only works as a YAML type.
            return ObjectiveType.valueOf(raw.trim().toUpperCase(Locale.ROOT)
                    .replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            // Unknown names give null, and Objective then logs a warning and drops the objective.
            return null;
        }
    }
}
