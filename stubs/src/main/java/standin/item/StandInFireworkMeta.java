// Stand-in for Paper's CraftMetaFirework: the FireworkMeta of a rocket.
package standin.item;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

/** A rocket's effects and power (0 to 255). */
public class StandInFireworkMeta extends StandInItemMeta implements FireworkMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public StandInFireworkMeta() {
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        // A null effect is stored here, unlike Paper, which rejects it with
        // IllegalArgumentException; getEffects then throws NullPointerException, since List.copyOf
        // refuses null elements.
        effects.add(effect);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    @Override
    public int getPower() {
        return power;
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power cannot be less than 0 or greater than 255: " + power);
        }
        this.power = power;
    }

    @Override
    public StandInFireworkMeta clone() {
        StandInFireworkMeta copy = (StandInFireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && effects.equals(((StandInFireworkMeta) o).effects)
                && power == ((StandInFireworkMeta) o).power;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + effects.hashCode()) + power;
    }

    @Override
    protected void extraToString(StringBuilder out) {
        if (!effects.isEmpty()) {
            out.append("effects=").append(effects).append(", ");
        }
        if (power != 0) {
            out.append("power=").append(power).append(", ");
        }
    }

    @Override
    protected char kind() {
        return 'F';
    }

    @Override
    protected void writeExtra(DataOutput out) throws IOException {
        out.writeInt(power);
        out.writeInt(effects.size());
        for (FireworkEffect effect : effects) {
            // Only the type, flicker, trail and main colours are written, and readExtra builds
            // each effect from those alone, so fade colours do not come back; Paper's firework
            // meta keeps them.
            out.writeUTF(effect.getType().name());
            out.writeBoolean(effect.hasFlicker());
            out.writeBoolean(effect.hasTrail());
            writeColors(out, effect.getColors());
        }
    }

    @Override
    protected void readExtra(DataInput in) throws IOException {
        power = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            FireworkEffect.Builder b = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(in.readUTF()));
            if (in.readBoolean()) {
                b.withFlicker();
            }
            if (in.readBoolean()) {
                b.withTrail();
            }
            b.withColor(readColors(in));
            effects.add(b.build());
        }
    }

    private static void writeColors(DataOutput out, List<Color> colors) throws IOException {
        out.writeInt(colors.size());
        for (Color c : colors) {
            out.writeInt(c.asRGB());
        }
    }

    private static Color[] readColors(DataInput in) throws IOException {
        Color[] colors = new Color[in.readInt()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.fromRGB(in.readInt());
        }
        return colors;
    }
}
