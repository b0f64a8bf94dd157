// Stand-in for Paper's item (de)serialisation to bytes behind ItemStack.serializeItemsAsBytes.
package standin.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The byte form of a list of items: a magic word and version, the count, then per item its material name,
 * amount and meta (every part: name, lore, enchantments, flags, model data, item model, max stack, glint,
 * persistent data, head owner, leather colour, firework effects). Null and air entries are written empty.
 */
public final class ItemBytes {
    private static final int MAGIC = 0x53424931; // "SBI1"

    private ItemBytes() {
    }

    public static byte[] write(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                if (item == null || item.isEmpty()) {
                    out.writeBoolean(false);
                    continue;
                }
                out.writeBoolean(true);
                out.writeUTF(item.getType().name());
                out.writeInt(item.getAmount());
                ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
                out.writeBoolean(meta != null);
                if (meta != null) {
                    ((StandInItemMeta) meta).write(out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Throws IllegalArgumentException on bytes that are not of this form. */
    public static ItemStack[] read(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not item bytes");
            }
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) {
                    items[i] = new ItemStack(Material.AIR, 0);
                    continue;
                }
                Material type = Material.valueOf(in.readUTF());
                ItemStack item = new ItemStack(type, in.readInt());
                if (in.readBoolean()) {
                    item.setItemMeta(StandInItemMeta.read(in));
                }
                items[i] = item;
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable item bytes", e);
        }
    }
}
