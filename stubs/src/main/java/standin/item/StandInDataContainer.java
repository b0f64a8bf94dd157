// Stand-in for Paper's CraftPersistentDataContainer: the PersistentDataContainer kept in memory.
package standin.item;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Values kept by key in their primitive form. Reading a key with a type of another primitive class throws
 * IllegalArgumentException, as CraftBukkit does. Items, entities and chunks each hold one.
 */
public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, copyOf(type.toPrimitive(value)));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copyOf(value)));
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyOf(e.getValue()));
        }
        return copy;
    }

    private static Object copyOf(Object value) {
        return value instanceof int[] a ? a.clone() : value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (out.length() > 1) {
                out.append(", ");
            }
            Object v = e.getValue();
            out.append(e.getKey()).append('=').append(v.getClass().isArray() ? Arrays.deepToString(new Object[] {v}) : v);
        }
        return out.append('}').toString();
    }

    /** Writes every value with a one-letter tag of its primitive class. */
    void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            Object v = e.getValue();
            if (v instanceof String s) {
                out.writeByte('S');
                StandInItemMeta.writeString(out, s);
            } else if (v instanceof int[] a) {
                out.writeByte('I');
                out.writeInt(a.length);
                for (int x : a) {
                    out.writeInt(x);
                }
            } else {
                throw new IOException("Cannot store a " + v.getClass().getName() + " under " + e.getKey());
            }
        }
    }

    void read(DataInput in) throws IOException {
        int n = in.readInt();
        for (int k = 0; k < n; k++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            char tag = (char) in.readByte();
            Object v;
            switch (tag) {
                case 'S' -> v = StandInItemMeta.readString(in);
                case 'I' -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = in.readInt();
                    }
                    v = a;
                }
                default -> throw new IOException("Unknown data tag '" + tag + "'");
            }
            values.put(key, v);
        }
    }
}
