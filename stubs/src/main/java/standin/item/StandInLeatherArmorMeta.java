// Stand-in for Paper's CraftMetaLeatherArmor: the LeatherArmorMeta of dyeable leather.
package standin.item;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/** A dye colour; without one the item shows the default leather brown. */
public class StandInLeatherArmorMeta extends StandInItemMeta implements LeatherArmorMeta {
    /** Bukkit's ItemFactory default leather colour. */
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    private Color color;

    public StandInLeatherArmorMeta() {
    }

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public StandInLeatherArmorMeta clone() {
        return (StandInLeatherArmorMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(color, ((StandInLeatherArmorMeta) o).color);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(color);
    }

    @Override
    protected void extraToString(StringBuilder out) {
        if (color != null) {
            out.append("color=").append(String.format("#%06X", color.asRGB())).append(", ");
        }
    }

    @Override
    protected char kind() {
        return 'L';
    }

    @Override
    protected void writeExtra(DataOutput out) throws IOException {
        writeNullableInt(out, color == null ? null : color.asRGB());
    }

    @Override
    protected void readExtra(DataInput in) throws IOException {
        Integer rgb = readNullableInt(in);
        color = rgb == null ? null : Color.fromRGB(rgb);
    }
}
