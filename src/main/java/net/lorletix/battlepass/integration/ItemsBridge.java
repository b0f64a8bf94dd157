/*
 * Creates custom items from other item plugins, and recognises them, without linking against those
 * plugins. Every call goes through reflection on class names, so a plugin that is absent only
 * produces null. A provider key, once normalized, selects a Provider, and that Provider's Bukkit
 * plugin name gates has(). resolve then dispatches on the key to a per-plugin builder. identify
 * works the other way: it first reads a stamped id from the item's persistent data container, then
 * asks each enabled provider in install order. Problems are reported through warnOnce, which logs
 * each distinct warning key only once for the life of the object.
 */
package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ItemsBridge {
    /**
     * plugin is the name looked up in the Bukkit plugin manager by has(); className is the class
     * each builder loads with Class.forName.
     */
    private record Provider(String plugin, String className, String method, boolean staticCall, String instanceGetter) {}
    private final BattlePassCore core;
    /**
     * Keyed by the normalized provider id; the insertion order from install() is the order in
     * which identify() tries providers and status() lists them.
     */
    private final Map<String, Provider> providers = new LinkedHashMap<>();
    /**
     * Holds the keys of warnings already logged; only whether a key is present matters.
     */
    private final Map<String, Boolean> warned = new LinkedHashMap<>();

    public ItemsBridge(BattlePassCore core) {
        this.core = core;
        install();
    }

    private void install() {
        // Keys must already be in normalized form (lowercase, with no '_' or '-') because lookups
        // normalize the caller's id before get, and each key also needs a case in resolve's
        // switch.
        providers.put("oraxen", new Provider("Oraxen", "io.th0rgal.oraxen.api.OraxenItems", "getItemById", true, null));
        providers.put("nexo", new Provider("Nexo", "com.nexomc.nexo.api.NexoItems", "itemFromId", true, null));
        providers.put("itemsadder", new Provider("ItemsAdder", "dev.lone.itemsadder.api.CustomStack", "getInstance", true, null));
        providers.put("mmoitems", new Provider("MMOItems", "net.Indyuce.mmoitems.MMOItems", "getItem", false, "plugin"));
        providers.put("executableitems", new Provider("ExecutableItems", "com.ssomar.score.api.executableitems.ExecutableItemsAPI", "getExecutableItemsManager", true, null));
        providers.put("eco", new Provider("EcoItems", "com.willfp.ecoitems.items.EcoItems", "getByID", true, null));
        providers.put("slimefun", new Provider("Slimefun", "io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem", "getById", true, null));
        providers.put("headdatabase", new Provider("HeadDatabase", "me.arcaniax.hdb.api.HeadDatabaseAPI", "getItemHead", false, null));
        providers.put("mythic", new Provider("MythicMobs", "io.lumine.mythic.bukkit.MythicBukkit", "inst", true, null));
    }

    /**
     * Returns the map's live key view, in the same order as install().
     */
    public Set<String> ids() { return providers.keySet(); }

    public boolean has(String providerId) {
        Provider provider = providers.get(normalize(providerId));
        if (provider == null) return false;
        // A provider counts only when its plugin is both loaded and enabled, and this is checked
        // on every call, so a plugin enabled later starts working without rebuilding the bridge.
        Plugin plugin = Bukkit.getPluginManager().getPlugin(provider.plugin());
        return plugin != null && plugin.isEnabled();
    }

    public ItemStack resolve(String providerId, String itemId, String describeSource) {
        // Returns null, with no warning, when core.licenses().feature(...) returns false.
        if (!core.licenses().feature("items from other plugins", core.licenses().limits().customContent())) return null;
        // For example "Items-Adder" and " ITEMS_ADDER " both become "itemsadder".
        String id = normalize(providerId);
        Provider provider = providers.get(id);
        if (provider == null) {
            // The warning key uses the normalized id, so every spelling that normalizes the same
            // warns only once, however many sources use it.
            warnOnce("provider:" + id, "Unknown custom item provider '" + providerId + "' in " + describeSource
                    + ". Known providers: " + String.join(", ", providers.keySet()));
            return null;
        }
        if (!has(id)) {
            warnOnce("missing:" + id, provider.plugin() + " is not installed, so the item '"
                    + itemId + "' asked for by " + describeSource + " cannot be created.");
            return null;
        }
        try {
            ItemStack item = switch (id) {
                case "oraxen" -> oraxen(provider, itemId);
                case "nexo" -> nexo(provider, itemId);
                case "itemsadder" -> itemsAdder(provider, itemId);
                case "mmoitems" -> mmoItems(itemId);
                case "executableitems" -> executableItems(provider, itemId);
                case "eco" -> ecoItems(provider, itemId);
                case "slimefun" -> slimefun(provider, itemId);
                case "headdatabase" -> headDatabase(provider, itemId);
                case "mythic" -> mythic(provider, itemId);
                default -> null;
            };
            // The warning key includes the item id, so each missing item is reported once.
            if (item == null) warnOnce(id + ":" + itemId, provider.plugin() + " has no item called '"
                    + itemId + "' (asked for by " + describeSource + ").");
            return item;
        } catch (Throwable throwable) {
            warnOnce(id + ":error", "Could not build the " + provider.plugin() + " item '" + itemId
                    + "' for " + describeSource + ": " + throwable);
            return null;
        }
    }

    /** Works out which custom item this stack is, as a namespaced id. */
    public String identify(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        // A stamped id wins, so an item that carries a provider namespace in its data container is
        // never looked up reflectively.
        String stamped = fromContainer(item);
        if (stamped != null) return stamped;
        // Providers are tried in install order, and the first non-blank id wins, prefixed with the
        // key and trimmed: a reply of " x " from slimefun gives "slimefun:x".
        for (Map.Entry<String, Provider> entry : providers.entrySet()) {
            if (!has(entry.getKey())) continue;
            String id = reverse(entry.getKey(), item);
            if (id != null && !id.isBlank()) return entry.getKey() + ":" + id.trim();
        }
        return null;
    }

    /** Looks for a provider's namespace in the item's persistent data container. */
    private String fromContainer(ItemStack item) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return null;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            for (NamespacedKey key : container.getKeys()) {
                String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
                // A namespace counts only when, lowercased, it exactly equals a provider key; for
                // example namespace ORAXEN with value " ruby " gives "oraxen:ruby".
                if (!providers.containsKey(namespace)) continue;
                String value = container.get(key, PersistentDataType.STRING);
                if (value != null && !value.isBlank()) return namespace + ":" + value.trim();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Reads an item's id back out of the plugin that owns it. */
    private String reverse(String id, ItemStack item) {
        try {
            // Only four providers have a reverse lookup; every other key yields null, so identify
            // moves on to the next provider.
            return switch (id) {
                case "oraxen" -> stringCall("io.th0rgal.oraxen.api.OraxenItems", "getIdByItem", item);
                case "nexo" -> stringCall("com.nexomc.nexo.api.NexoItems", "idFromItem", item);
                case "itemsadder" -> {
                    Class<?> clazz = Class.forName("dev.lone.itemsadder.api.CustomStack");
                    Object stack = clazz.getMethod("byItemStack", ItemStack.class).invoke(null, item);
                    // Null from byItemStack means the item is not one of this plugin's; otherwise
                    // the namespaced id is turned into text.
                    yield stack == null ? null : String.valueOf(stack.getClass().getMethod("getNamespacedID").invoke(stack));
                }
                case "slimefun" -> {
                    Class<?> clazz = Class.forName("io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem");
                    Object sfItem = clazz.getMethod("getByItem", ItemStack.class).invoke(null, item);
                    yield sfItem == null ? null : String.valueOf(sfItem.getClass().getMethod("getId").invoke(sfItem));
                }
                case "headdatabase" -> null;
                default -> null;
            };
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Calls a static method that takes the ItemStack, and returns the result as text or null.
     */
    private String stringCall(String className, String method, ItemStack item) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object result = clazz.getMethod(method, ItemStack.class).invoke(null, item);
        return result == null ? null : String.valueOf(result);
    }

    private ItemStack oraxen(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        // The lookup returns a builder rather than an item; build() produces the stack, and a
        // result that is not an ItemStack counts as not found.
        Object builder = clazz.getMethod("getItemById", String.class).invoke(null, itemId);
        if (builder == null) return null;
        Object built = builder.getClass().getMethod("build").invoke(builder);
        return built instanceof ItemStack stack ? stack : null;
    }

    private ItemStack nexo(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        // Follows the same builder-then-build steps as oraxen, using this provider's lookup name.
        Object builder = clazz.getMethod("itemFromId", String.class).invoke(null, itemId);
        if (builder == null) return null;
        Object built = builder.getClass().getMethod("build").invoke(builder);
        return built instanceof ItemStack stack ? stack : null;
    }

    private ItemStack itemsAdder(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        // Null from getInstance means the id is unknown; otherwise the wrapper's getItemStack
        // supplies the item.
        Object custom = clazz.getMethod("getInstance", String.class).invoke(null, itemId);
        if (custom == null) return null;
        Object stack = custom.getClass().getMethod("getItemStack").invoke(custom);
        return stack instanceof ItemStack item ? item : null;
    }

    private ItemStack mmoItems(String itemId) throws Exception {
        // split <= 0 rejects both an id with no colon (-1) and one that starts with a colon (0).
        int split = itemId.indexOf(':');
        if (split <= 0) return null; // MMOItems needs both the type and the id
        // Only the first colon splits the id and both halves are upper-cased, so "sword:cutlass"
        // asks for type SWORD and id CUTLASS, and "a:b:c" asks for type A and id B:C.
        String typeId = itemId.substring(0, split).toUpperCase(Locale.ROOT);
        String id = itemId.substring(split + 1).toUpperCase(Locale.ROOT);
        Class<?> mmo = Class.forName("net.Indyuce.mmoitems.MMOItems");
        // The instance comes from the static field plugin, not from a method call.
        Object instance = mmo.getField("plugin").get(null);
        Class<?> typeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
        Object typeManager = mmo.getMethod("getTypes").invoke(instance);
        // The type text is resolved through the type manager; an unknown type returns null before
        // getItem is reached.
        Object type = typeManager.getClass().getMethod("get", String.class).invoke(typeManager, typeId);
        if (type == null) return null;
        Method get = mmo.getMethod("getItem", typeClass, String.class);
        Object stack = get.invoke(instance, type, id);
        return stack instanceof ItemStack item ? item : null;
    }

    private ItemStack executableItems(Provider provider, String itemId) throws Exception {
        Class<?> api = Class.forName(provider.className());
        Object manager = api.getMethod("getExecutableItemsManager").invoke(null);
        Object optional = manager.getClass().getMethod("getExecutableItem", String.class).invoke(manager, itemId);
        // The manager answers with an Optional; any other result, or an empty Optional, means
        // there is no such item.
        if (!(optional instanceof Optional<?> maybe) || maybe.isEmpty()) return null;
        Object executable = maybe.get();
        // Builds a single item, passing an empty Optional as the second argument.
        Object stack = executable.getClass().getMethod("buildItem", int.class, Optional.class).invoke(executable, 1, Optional.empty());
        return stack instanceof ItemStack item ? item : null;
    }

    private ItemStack ecoItems(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        Object item = clazz.getMethod("getByID", String.class).invoke(null, itemId);
        if (item == null) return null;
        Object stack = item.getClass().getMethod("getItemStack").invoke(item);
        return stack instanceof ItemStack result ? result : null;
    }

    private ItemStack slimefun(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        Object item = clazz.getMethod("getById", String.class).invoke(null, itemId);
        if (item == null) return null;
        Object stack = item.getClass().getMethod("getItem").invoke(item);
        // Returns a clone, so callers that change the stack never alter the object that getItem
        // handed back.
        return stack instanceof ItemStack result ? result.clone() : null;
    }

    private ItemStack headDatabase(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        // A fresh API object is made with its no-argument constructor on every call.
        Object api = clazz.getDeclaredConstructor().newInstance();
        Object stack = clazz.getMethod("getItemHead", String.class).invoke(api, itemId);
        return stack instanceof ItemStack item ? item : null;
    }

    private ItemStack mythic(Provider provider, String itemId) throws Exception {
        Class<?> clazz = Class.forName(provider.className());
        Object instance = clazz.getMethod("inst").invoke(null);
        Object manager = instance.getClass().getMethod("getItemManager").invoke(instance);
        Object optional = manager.getClass().getMethod("getItemStack", String.class).invoke(manager, itemId);
        // Accepts either a plain ItemStack or an Optional holding one, so both return shapes of
        // getItemStack work.
        if (optional instanceof ItemStack item) return item;
        if (optional instanceof Optional<?> maybe && maybe.isPresent() && maybe.get() instanceof ItemStack item) return item;
        return null;
    }

    private void warnOnce(String key, String message) {
        // putIfAbsent returns null only the first time a key is stored, so later calls with the
        // same key log nothing.
        if (warned.putIfAbsent(key, Boolean.TRUE) != null) return;
        core.logger().warning("[items] " + message);
    }

    private static String normalize(String value) {
        // Null becomes the empty string, which matches no provider.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }

    public String status() {
        StringBuilder text = new StringBuilder();
        for (String id : providers.keySet()) {
            if (!has(id)) continue;
            // Produces, for example, "Oraxen, Slimefun" for two enabled plugins, or "none" when no
            // provider is enabled.
            if (!text.isEmpty()) text.append(", ");
            text.append(providers.get(id).plugin());
        }
        return text.isEmpty() ? "none" : text.toString();
    }
}
