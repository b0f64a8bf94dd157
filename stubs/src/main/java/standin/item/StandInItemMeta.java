// Stand-in for Paper's CraftMetaItem: the ItemMeta kept in memory, and its byte form.
package standin.item;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Name, lore, enchantments, flags, unbreakable, damage, custom model data, item model, max stack size, glint
 * override and persistent data. Components compare and travel as MiniMessage text. Heads, leather armour and fireworks
 * get the subclasses that add their own parts.
 */
public class StandInItemMeta implements ItemMeta, Damageable {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private int damage;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private Integer maxStackSize;
    private Boolean glintOverride;
    private StandInDataContainer data = new StandInDataContainer();

    /** A blank meta of the kind the material takes (head, leather armour, firework or plain). */
    public static StandInItemMeta forType(Material type) {
        String name = type.name();
        if (type == Material.PLAYER_HEAD || (type.isItem() && (name.endsWith("_HEAD") || name.endsWith("_SKULL")))) {
            return new StandInSkullMeta();
        }
        if (name.startsWith("LEATHER_") && !name.equals("LEATHER")) {
            return new StandInLeatherArmorMeta();
        }
        if (type == Material.FIREWORK_ROCKET) {
            return new StandInFireworkMeta();
        }
        // Only heads, leather items and rockets get a kind of their own here; every other
        // material, potions, books, banners and firework stars included, gets this plain meta,
        // where Paper's item factory gives those materials meta types of their own.
        return new StandInItemMeta();
    }

    /** This meta carried over to a material: the common parts always, the kind's own parts when it matches. */
    public StandInItemMeta forMaterial(Material type) {
        StandInItemMeta target = forType(type);
        if (target.getClass() == getClass()) {
            return clone();
        }
        copyBaseTo(target);
        return target;
    }

    private void copyBaseTo(StandInItemMeta target) {
        target.displayName = displayName;
        target.lore = lore == null ? null : new ArrayList<>(lore);
        target.enchants = new LinkedHashMap<>(enchants);
        target.flags = EnumSet.copyOf(flags);
        target.unbreakable = unbreakable;
        target.damage = damage;
        target.customModelData = customModelData;
        target.itemModel = itemModel;
        target.maxStackSize = maxStackSize;
        target.glintOverride = glintOverride;
        target.data = data.copy();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    private boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey model) {
        this.itemModel = model;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        }
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) {
            throw new IllegalArgumentException("Max stack size must be between 1 and 99, was " + max);
        }
        this.maxStackSize = max;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copyBaseTo(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** True when nothing is set, so an item with this meta is the same as one without. */
    public boolean isBlank() {
        try {
            return equals(getClass().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta other = (StandInItemMeta) o;
        return Objects.equals(text(displayName), text(other.displayName))
                && Objects.equals(texts(lore), texts(other.lore))
                && enchants.equals(other.enchants)
                && flags.equals(other.flags)
                && unbreakable == other.unbreakable
                && damage == other.damage
                && Objects.equals(customModelData, other.customModelData)
                && Objects.equals(itemModel, other.itemModel)
                && Objects.equals(maxStackSize, other.maxStackSize)
                && Objects.equals(glintOverride, other.glintOverride)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text(displayName), texts(lore), enchants, flags, unbreakable, damage, customModelData,
                itemModel, maxStackSize, glintOverride, data);
    }

    @Override
    public String toString() {
        // Paper prints the meta type and its serialized map instead; this text is the stub's own:
        // each set part adds "key=value, " and the trailing ", " is cut, so a meta with only
        // damage 3 prints StandInItemMeta{damage=3} and an empty one StandInItemMeta{}.
        StringBuilder out = new StringBuilder(getClass().getSimpleName()).append('{');
        if (displayName != null) {
            out.append("name=").append(text(displayName)).append(", ");
        }
        if (lore != null) {
            out.append("lore=").append(texts(lore)).append(", ");
        }
        if (!enchants.isEmpty()) {
            out.append("enchants=").append(enchants).append(", ");
        }
        if (!flags.isEmpty()) {
            out.append("flags=").append(flags).append(", ");
        }
        if (unbreakable) {
            out.append("unbreakable, ");
        }
        if (damage != 0) {
            out.append("damage=").append(damage).append(", ");
        }
        if (customModelData != null) {
            out.append("model-data=").append(customModelData).append(", ");
        }
        if (itemModel != null) {
            out.append("item-model=").append(itemModel).append(", ");
        }
        if (maxStackSize != null) {
            out.append("max-stack=").append(maxStackSize).append(", ");
        }
        if (glintOverride != null) {
            out.append("glint=").append(glintOverride).append(", ");
        }
        if (!data.isEmpty()) {
            out.append("data=").append(data).append(", ");
        }
        extraToString(out);
        if (out.charAt(out.length() - 1) == ' ') {
            out.setLength(out.length() - 2);
        }
        return out.append('}').toString();
    }

    /** Subclasses add their parts to toString. */
    protected void extraToString(StringBuilder out) {
    }

    static String text(Component component) {
        return component == null ? null : MINI.serialize(component);
    }

    private static List<String> texts(List<Component> components) {
        if (components == null) {
            return null;
        }
        List<String> out = new ArrayList<>(components.size());
        components.forEach(c -> out.add(text(c)));
        return out;
    }

    // ---- byte form ----

    /** Writes the kind letter, then every part. */
    void write(DataOutput out) throws IOException {
        // Paper keeps meta as data components and serializes items through them; this byte layout
        // is the stub's own and only read below parses it, part by part in the same order, so a
        // change to one must be matched in the other.
        out.writeByte(kind());
        writeNullable(out, text(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeString(out, text(line));
            }
        }
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) {
            out.writeUTF(flag.name());
        }
        out.writeBoolean(unbreakable);
        out.writeInt(damage);
        writeNullableInt(out, customModelData);
        writeNullable(out, itemModel == null ? null : itemModel.toString());
        writeNullableInt(out, maxStackSize);
        out.writeByte(glintOverride == null ? -1 : glintOverride ? 1 : 0);
        data.write(out);
        writeExtra(out);
    }

    static StandInItemMeta read(DataInput in) throws IOException {
        char kind = (char) in.readByte();
        StandInItemMeta meta = switch (kind) {
            case 'S' -> new StandInSkullMeta();
            case 'L' -> new StandInLeatherArmorMeta();
            case 'F' -> new StandInFireworkMeta();
            case 'I' -> new StandInItemMeta();
            default -> throw new IOException("Unknown meta kind '" + kind + "'");
        };
        String name = readNullable(in);
        meta.displayName = name == null ? null : MINI.deserialize(name);
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            meta.lore = new ArrayList<>(loreSize);
            for (int i = 0; i < loreSize; i++) {
                meta.lore.add(MINI.deserialize(readString(in)));
            }
        }
        int enchantCount = in.readInt();
        for (int i = 0; i < enchantCount; i++) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
            int level = in.readInt();
            if (enchantment != null) {
                meta.enchants.put(enchantment, level);
            }
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) {
            meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        meta.unbreakable = in.readBoolean();
        meta.damage = in.readInt();
        meta.customModelData = readNullableInt(in);
        String model = readNullable(in);
        meta.itemModel = model == null ? null : NamespacedKey.fromString(model);
        meta.maxStackSize = readNullableInt(in);
        byte glint = in.readByte();
        meta.glintOverride = glint < 0 ? null : glint == 1;
        meta.data.read(in);
        meta.readExtra(in);
        return meta;
    }

    protected char kind() {
        return 'I';
    }

    protected void writeExtra(DataOutput out) throws IOException {
    }

    protected void readExtra(DataInput in) throws IOException {
    }

    static void writeString(DataOutput out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeNullable(DataOutput out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            writeString(out, s);
        }
    }

    static String readNullable(DataInput in) throws IOException {
        return in.readBoolean() ? readString(in) : null;
    }

    static void writeNullableInt(DataOutput out, Integer i) throws IOException {
        out.writeBoolean(i != null);
        if (i != null) {
            out.writeInt(i);
        }
    }

    static Integer readNullableInt(DataInput in) throws IOException {
        return in.readBoolean() ? in.readInt() : null;
    }
}
