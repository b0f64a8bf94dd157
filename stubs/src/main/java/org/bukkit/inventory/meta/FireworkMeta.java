// Stand-in for the Paper API interface org.bukkit.inventory.meta.FireworkMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

/** The meta of a firework rocket: its effects and flight power. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power);

    FireworkMeta clone();
}
