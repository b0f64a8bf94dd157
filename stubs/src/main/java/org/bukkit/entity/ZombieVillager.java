// Stand-in for the Paper API interface org.bukkit.entity.ZombieVillager.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** A zombie villager, which a player may be curing. */
public interface ZombieVillager extends Monster {

    OfflinePlayer getConversionPlayer();

    void setConversionPlayer(OfflinePlayer conversionPlayer);
}
