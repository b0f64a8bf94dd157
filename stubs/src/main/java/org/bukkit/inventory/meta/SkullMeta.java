// Stand-in for the Paper API interface org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

/** The meta of a head: whose head it is, as a player or as a profile (with a skin texture). */
public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    void setPlayerProfile(PlayerProfile profile);
}
