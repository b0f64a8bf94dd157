// Stand-in for PlaceholderAPI's class me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A provider of %identifier_...% placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI; false when it cannot register or the identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.Registry.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.Registry.unregister(this);
    }
}
