// Stand-in for the Paper API class org.bukkit.FireworkEffect.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** One burst of a firework: shape, colours, flicker and trail. */
public final class FireworkEffect {

    /** The burst shapes. */
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;

    FireworkEffect(Type type, boolean flicker, boolean trail, List<Color> colors) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect other && type == other.type && flicker == other.flicker
                && trail == other.trail && colors.equals(other.colors);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, flicker, trail, colors);
    }

    @Override
    public String toString() {
        return "FireworkEffect:" + type + colors + (flicker ? "+flicker" : "") + (trail ? "+trail" : "");
    }

    /** Builds an effect; at least one colour is required, as in Bukkit. */
    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();

        Builder() {
        }

        public Builder with(Type type) {
            // This stub stores a null type as it is, unlike Bukkit, which rejects it.
            this.type = type;
            return this;
        }

        public Builder withFlicker() {
            this.flicker = true;
            return this;
        }

        public Builder withTrail() {
            this.trail = true;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) {
                // This stub throws IllegalStateException when no colour was given, while Bukkit's
                // constructor rejects the same case with IllegalArgumentException.
                throw new IllegalStateException("Firework effect must have at least one color");
            }
            return new FireworkEffect(type, flicker, trail, colors);
        }
    }
}
