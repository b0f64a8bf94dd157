// Stand-in for the Paper API interface org.bukkit.Registry (the enchantment and effect registries).
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** The keyed values of one kind, looked up by key or iterated. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.values());
    Registry<PotionEffectType> EFFECT = new SimpleRegistry<>(PotionEffectType.values());

    /** The value under the key, or null. */
    T get(NamespacedKey key);

    /** A fixed registry over a list of values. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        SimpleRegistry(T[] values) {
            for (T value : values) {
                byKey.put(value.getKey(), value);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return byKey.values().iterator();
        }
    }
}
