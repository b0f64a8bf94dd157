// Stand-in for the Paper API class org.bukkit.potion.PotionEffect.
package org.bukkit.potion;

/** A status effect to apply: its type, duration in ticks and amplifier (0 = level I). */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // A null type is accepted here, while Bukkit's constructor throws.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + ":" + duration + "t-x" + amplifier;
    }
}
