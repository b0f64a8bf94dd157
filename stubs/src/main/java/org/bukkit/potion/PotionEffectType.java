// Stand-in for the Paper API class org.bukkit.potion.PotionEffectType (the vanilla 1.21.4 effects).
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A vanilla status effect, known by its minecraft key. */
public final class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("instant_damage");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("water_breathing");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType HUNGER = new PotionEffectType("hunger");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");
    public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("health_boost");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");
    public static final PotionEffectType SATURATION = new PotionEffectType("saturation");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType LUCK = new PotionEffectType("luck");
    public static final PotionEffectType UNLUCK = new PotionEffectType("unluck");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = new PotionEffectType("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = new PotionEffectType("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = new PotionEffectType("hero_of_the_village");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");
    public static final PotionEffectType TRIAL_OMEN = new PotionEffectType("trial_omen");
    public static final PotionEffectType RAID_OMEN = new PotionEffectType("raid_omen");
    public static final PotionEffectType WIND_CHARGED = new PotionEffectType("wind_charged");
    public static final PotionEffectType WEAVING = new PotionEffectType("weaving");
    public static final PotionEffectType OOZING = new PotionEffectType("oozing");
    public static final PotionEffectType INFESTED = new PotionEffectType("infested");

    private static final PotionEffectType[] VALUES = {
            SPEED, SLOWNESS, HASTE, MINING_FATIGUE, STRENGTH, INSTANT_HEALTH, INSTANT_DAMAGE, JUMP_BOOST,
            NAUSEA, REGENERATION, RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING, INVISIBILITY, BLINDNESS,
            NIGHT_VISION, HUNGER, WEAKNESS, POISON, WITHER, HEALTH_BOOST, ABSORPTION, SATURATION, GLOWING,
            LEVITATION, LUCK, UNLUCK, SLOW_FALLING, CONDUIT_POWER, DOLPHINS_GRACE, BAD_OMEN,
            HERO_OF_THE_VILLAGE, DARKNESS, TRIAL_OMEN, RAID_OMEN, WIND_CHARGED, WEAVING, OOZING, INFESTED
    };

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    /** Every vanilla effect (Bukkit's deprecated values(); Registry.EFFECT is built from it). */
    public static PotionEffectType[] values() {
        return VALUES.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
