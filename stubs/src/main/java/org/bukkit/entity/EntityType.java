// Stand-in for the Paper API enum org.bukkit.entity.EntityType.
package org.bukkit.entity;

/** The kinds of entity: the vanilla mobs, the player, and a few non-living ones. */
public enum EntityType {
    /**
     * Only these constants exist. Bukkit's enum also lists the other vanilla entities, such as
     * boats and minecarts, so valueOf with those names throws here.
     */
    ALLAY(true), ARMADILLO(true), AXOLOTL(true), BAT(true), BEE(true), BLAZE(true), BOGGED(true), BREEZE(true),
    CAMEL(true), CAT(true), CAVE_SPIDER(true), CHICKEN(true), COD(true), COW(true), CREAKING(true), CREEPER(true),
    DOLPHIN(true), DONKEY(true), DROWNED(true), ELDER_GUARDIAN(true), ENDER_DRAGON(true), ENDERMAN(true),
    ENDERMITE(true), EVOKER(true), FOX(true), FROG(true), GHAST(true), GIANT(true), GLOW_SQUID(true), GOAT(true),
    GUARDIAN(true), HOGLIN(true), HORSE(true), HUSK(true), ILLUSIONER(true), IRON_GOLEM(true), LLAMA(true),
    MAGMA_CUBE(true), MOOSHROOM(true), MULE(true), OCELOT(true), PANDA(true), PARROT(true), PHANTOM(true), PIG(true),
    PIGLIN(true), PIGLIN_BRUTE(true), PILLAGER(true), POLAR_BEAR(true), PUFFERFISH(true), RABBIT(true),
    RAVAGER(true), SALMON(true), SHEEP(true), SHULKER(true), SILVERFISH(true), SKELETON(true), SKELETON_HORSE(true),
    SLIME(true), SNIFFER(true), SNOW_GOLEM(true), SPIDER(true), SQUID(true), STRAY(true), STRIDER(true),
    TADPOLE(true), TRADER_LLAMA(true), TROPICAL_FISH(true), TURTLE(true), VEX(true), VILLAGER(true),
    VINDICATOR(true), WANDERING_TRADER(true), WARDEN(true), WITCH(true), WITHER(true), WITHER_SKELETON(true),
    WOLF(true), ZOGLIN(true), ZOMBIE(true), ZOMBIE_HORSE(true), ZOMBIE_VILLAGER(true), ZOMBIFIED_PIGLIN(true),
    ARMOR_STAND(true), PLAYER(true), ITEM(false), EXPERIENCE_ORB(false), ARROW(false), FIREWORK_ROCKET(false),
    TNT(false), FALLING_BLOCK(false), LIGHTNING_BOLT(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
