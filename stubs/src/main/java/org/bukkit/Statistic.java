// Stand-in for the Paper API enum org.bukkit.Statistic.
package org.bukkit;

/** The vanilla statistics a player accumulates; typed ones are kept per material or entity type. */
public enum Statistic {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, FISH_CAUGHT, ANIMALS_BRED, LEAVE_GAME, JUMP,
    DROP_COUNT, PLAY_ONE_MINUTE, TOTAL_WORLD_TIME, WALK_ONE_CM, WALK_ON_WATER_ONE_CM, FALL_ONE_CM, SNEAK_TIME,
    CLIMB_ONE_CM, FLY_ONE_CM, WALK_UNDER_WATER_ONE_CM, MINECART_ONE_CM, BOAT_ONE_CM, PIG_ONE_CM, HORSE_ONE_CM,
    SPRINT_ONE_CM, CROUCH_ONE_CM, AVIATE_ONE_CM, SWIM_ONE_CM, STRIDER_ONE_CM, TIME_SINCE_DEATH, TIME_SINCE_REST,
    TALKED_TO_VILLAGER, TRADED_WITH_VILLAGER, SLEEP_IN_BED, RAID_TRIGGER, RAID_WIN, ENCHANT_ITEM, CAKE_SLICES_EATEN,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM),
    DROP(Type.ITEM), PICKUP(Type.ITEM), KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** What a statistic is kept per. */
    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }
}
