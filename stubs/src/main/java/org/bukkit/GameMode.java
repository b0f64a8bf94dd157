// Stand-in for the Paper API enum org.bukkit.GameMode.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
