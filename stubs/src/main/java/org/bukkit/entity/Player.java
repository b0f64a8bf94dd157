// Stand-in for the Paper API interface org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;

/** An online player: a human entity, a command sender and an Adventure audience. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** The client's locale (Paper). */
    Locale locale();

    /** The client's locale as a tag such as en_us (Bukkit). */
    String getLocale();

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);

    void incrementStatistic(Statistic statistic, int amount);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    int getLevel();

    int getTotalExperience();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);
}
