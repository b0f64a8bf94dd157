// Stand-in for the Paper API interface org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/** An online player: a human entity, a command sender and an Adventure audience. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** The client's locale (Paper). */
    Locale locale();

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);

    void incrementStatistic(Statistic statistic, int amount);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    int getLevel();
}
