/*
 * Gathers ids from four sources in a fixed order: a reflective lookup through the MythicMobs API
 * helper with a metadata fallback, then ModelEngine model names, then keys and string values in
 * the entity's persistent data container, then a fixed list of metadata keys. Every id goes
 * through add(), which stores it lowercased both with a provider prefix and bare, in an
 * insertion-ordered set that drops duplicates. Reflected methods are looked up on first use and
 * kept in fields, and a failed lookup is never retried. Boss detection works on that set, and the
 * status text depends on which mob plugins are enabled.
 */
package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Work out which custom mob an entity is, across the plugins that create them.
 *
 * <p>Each mob plugin puts its id somewhere different - MythicMobs has its own helper,
 * ModelEngine attaches a model to the entity, EliteMobs and the rest stamp metadata
 * or the persistent data container. This collects whatever it finds, and never needs
 * any of those plugins to be present.
 */
public final class MobsBridge {
    /**
     * readMetadata reads these in this order; each name is passed to hasMetadata exactly as
     * written, including its case.
     */
    private static final String[] METADATA_KEYS = {
            "mythicmob", "mythicmobname", "infernalMetadata", "EliteMobs", "elitemob",
            "eliteMobsBoss", "bossMob", "customMob", "levelledmobs", "sm_mob"
    };

    /**
     * Matched as plain substrings of each lowercased id, so "mythicmobs:skeleton_boss" matches on
     * boss.
     */
    private static final String[] BOSS_HINTS = {
            "boss", "raidboss", "elite", "miniboss"
    };

    private final BattlePassCore core;

    // resolved once. method handles are reflected the first time and reused after
    private boolean mythicChecked;
    /**
     * Stays null after a failed first lookup, which turns off the reflective path for good and
     * leaves only the metadata fallback.
     */
    private Object mythicHelper;
    private Method mythicGetInstance;
    /**
     * Set before the lookup, so the ModelEngine class is searched for only once even when it is
     * missing.
     */
    private boolean modelChecked;
    private Method modelGetEntity;

    public MobsBridge(BattlePassCore core) {
        this.core = core;
    }

    /**
     * Every id this entity can be matched by, written {@code plugin:id} and also bare.
     */
    public Set<String> idsOf(Entity entity) {
        Set<String> found = new LinkedHashSet<>();
        if (entity == null) return found;
        // Returns an empty set when the feature check for mobs fails, so isCustomBoss is then
        // false.
        if (!core.licenses().feature("mobs from other plugins", core.licenses().limits().customContent())) return found;

        // Sources are read in this order, which is also the iteration order of the returned set.
        String mythic = mythicId(entity);
        if (mythic != null) add(found, "mythicmobs", mythic);

        for (String model : modelIds(entity)) add(found, "modelengine", model);

        readContainer(entity, found);
        readMetadata(entity, found);
        return found;
    }

    /** True when any of the entity's ids contains a boss hint. */
    public boolean isCustomBoss(Entity entity) {
        // Builds the full id set again on every call.
        return entity != null && isCustomBoss(idsOf(entity));
    }

    public boolean isCustomBoss(Set<String> ids) {
        if (ids == null || ids.isEmpty()) return false;
        for (String id : ids) {
            for (String hint : BOSS_HINTS) {
                // One hit on any id ends the search.
                if (id.contains(hint)) return true;
            }
        }
        return false;
    }

    public boolean available() {
        return !providers().isEmpty();
    }

    public String status() {
        String list = String.join(", ", providers());
        // Gives "absent" when none of the listed plugins is enabled.
        return list.isEmpty() ? "absent" : list;
    }

    private Set<String> providers() {
        Set<String> names = new LinkedHashSet<>();
        // Only these seven plugin names are checked, each of which must be loaded and enabled.
        for (String plugin : new String[]{"MythicMobs", "ModelEngine", "EliteMobs",
                "InfernalMobs", "LevelledMobs", "EcoMobs", "MythicDungeons"}) {
            Plugin found = Bukkit.getPluginManager().getPlugin(plugin);
            if (found != null && found.isEnabled()) names.add(plugin);
        }
        return names;
    }

    /** Whatever mob plugins have stamped into the persistent data container. */
    private void readContainer(Entity entity, Set<String> found) {
        PersistentDataContainer container;
        try {
            container = entity.getPersistentDataContainer();
        } catch (Throwable ignored) {
            return;
        }
        for (NamespacedKey key : container.getKeys()) {
            String namespace = key.getNamespace();
            // our own tag is not a mob
            if (namespace.equalsIgnoreCase("shadowbattlepass")) continue;

            // not every key holds a string
            String value = null;
            try {
                // Reading a key of another type as a string throws; the exception is caught and
                // value stays null.
                value = container.get(key, PersistentDataType.STRING);
            } catch (Throwable ignored) {
            }
            // For a key elitemobs:boss_id holding "King", found gains elitemobs:king, king,
            // elitemobs:boss_id and boss_id.
            if (value != null && !value.isBlank()) add(found, namespace, value);

            // the key name itself counts as an id too
            add(found, namespace, key.getKey());
        }
    }

    private void readMetadata(Entity entity, Set<String> found) {
        for (String key : METADATA_KEYS) {
            try {
                if (!entity.hasMetadata(key)) continue;
                for (MetadataValue value : entity.getMetadata(key)) {
                    String text = value.asString();
                    // The owning plugin's name is the prefix when there is one, otherwise the
                    // metadata key itself, so value "Skeleton" under mythicmob with no owner gives
                    // "mythicmob:skeleton".
                    if (text != null && !text.isBlank()) add(found, value.getOwningPlugin() == null ? key : value.getOwningPlugin().getName(), text);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void add(Set<String> found, String provider, String value) {
        // For example, add(found, "MythicMobs", " Fire_Wraith ") adds "mythicmobs:fire_wraith" and
        // "fire_wraith"; a blank value adds nothing.
        String clean = value.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) return;
        found.add(provider.trim().toLowerCase(Locale.ROOT) + ":" + clean);
        found.add(clean);
    }

    private String mythicId(Entity entity) {
        if (!mythicChecked) {
            // Marked as checked before trying, so a failing lookup is not repeated for later
            // entities.
            mythicChecked = true;
            try {
                Class<?> bukkit = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
                Object instance = bukkit.getMethod("inst").invoke(null);
                mythicHelper = instance.getClass().getMethod("getAPIHelper").invoke(instance);
                mythicGetInstance = mythicHelper.getClass().getMethod("getMythicMobInstance", Entity.class);
            } catch (Throwable ignored) {
                mythicHelper = null;
            }
        }
        if (mythicHelper != null && mythicGetInstance != null) {
            try {
                Object active = mythicGetInstance.invoke(mythicHelper, entity);
                if (active != null) {
                    // The mob type is turned into text with String.valueOf, so the id is whatever
                    // that object's toString returns.
                    Object type = active.getClass().getMethod("getMobType").invoke(active);
                    if (type != null) return String.valueOf(type);
                }
            } catch (Throwable ignored) {
            }
        }

        // fall back to the mythicmob metadata tag
        try {
            // Reached when the reflective path is missing, throws or finds no active mob; only the
            // first metadata value is used.
            if (!entity.hasMetadata("mythicmob")) return null;
            List<MetadataValue> values = entity.getMetadata("mythicmob");
            if (values.isEmpty()) return null;
            String text = values.get(0).asString();
            if (text == null || text.isBlank()) return null;
            return text;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Set<String> modelIds(Entity entity) {
        Set<String> ids = new LinkedHashSet<>();
        if (!modelChecked) {
            modelChecked = true;
            modelGetEntity = findModelMethod();
        }
        if (modelGetEntity == null) return ids;
        try {
            // The argument matches whichever overload findModelMethod found: the entity itself or
            // its UUID.
            Object modeled = modelGetEntity.getParameterTypes()[0] == Entity.class
                    ? modelGetEntity.invoke(null, entity)
                    : modelGetEntity.invoke(null, entity.getUniqueId());
            if (modeled == null) return ids;
            Object models = modeled.getClass().getMethod("getModels").invoke(modeled);
            // Only a Map result is read, and its non-null keys become the model ids.
            if (models instanceof Map<?, ?> map) {
                for (Object key : map.keySet()) {
                    if (key != null) ids.add(String.valueOf(key));
                }
            }
        } catch (Throwable ignored) {
        }
        return ids;
    }

    /** Finds getModeledEntity taking either an Entity or a UUID. */
    private Method findModelMethod() {
        Class<?> api;
        try {
            api = Class.forName("com.ticxo.modelengine.api.ModelEngineAPI");
        } catch (Throwable ignored) {
            return null;
        }
        try {
            // The Entity overload is preferred; the UUID one is tried only when the Entity
            // overload cannot be found.
            return api.getMethod("getModeledEntity", Entity.class);
        } catch (Throwable ignored) {
        }
        try {
            return api.getMethod("getModeledEntity", UUID.class);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
