/*
 * Stores item parcels for players as encoded payloads in the mailbox table and hands them out
 * later. store writes an unclaimed row, and pending and pendingCount read the rows whose
 * claimed_at is 0. deliver gives out items oldest first and sets claimed_at on each delivered
 * parcel, so it leaves the pending set. purge later removes only claimed rows.
 */
package net.lorletix.battlepass.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.util.Items;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MailboxService {

    private final BattlePassCore core;

    public record Parcel(long id, UUID owner, String source, List<ItemStack> items, long createdAt) {}

    public MailboxService(BattlePassCore core) {
        this.core = core;
    }

    public void store(UUID player, List<ItemStack> items, String source) {
        if (player == null || items == null || items.isEmpty()) return;
        String payload = Items.encode(items);
        // An encoding that yields nothing stores no row, so those items are not kept.
        if (payload.isEmpty()) return;
        core.database().insert("INSERT INTO " + core.database().tMailbox
                        + " (uuid, season, source, payload, created_at) VALUES (?,?,?,?,?)",
                player.toString(), core.seasons().activeId(), source, payload, System.currentTimeMillis());
    }

    public List<Parcel> pending(UUID player) {
        List<Parcel> result = new ArrayList<>();
        if (player == null) return result;
        core.database().query("SELECT id, source, payload, created_at FROM " + core.database().tMailbox
                        + " WHERE uuid = ? AND claimed_at = 0 ORDER BY id ASC",
                rows -> {
                    result.add(new Parcel(rows.getLong("id"), player, rows.getString("source"),
                            Items.decode(rows.getString("payload")), rows.getLong("created_at")));
                    return null;
                }, player.toString());
        return result;
    }

    public int pendingCount(UUID player) {
        if (player == null) return 0;
        return (int) core.database().count("SELECT COUNT(*) FROM " + core.database().tMailbox
                + " WHERE uuid = ? AND claimed_at = 0", player.toString());
    }

    public int deliver(Player player) {
        if (player == null) return 0;
        int delivered = 0;
        for (Parcel parcel : pending(player.getUniqueId())) {
            // Parcels without items are closed without counting as delivered.
            if (parcel.items().isEmpty()) {
                markClaimed(parcel.id());
                continue;
            }
            // Stops at the first parcel that does not fit, so later parcels stay queued and the
            // oldest-first order holds for the next attempt.
            if (!Items.fits(player, parcel.items())) break;
            List<ItemStack> leftovers = Items.give(player, parcel.items());
            // Anything give could not place is stored again as a new parcel with the same source
            // before the original is marked claimed, so those items stay pending.
            if (!leftovers.isEmpty()) core.mailbox().store(player.getUniqueId(), leftovers, parcel.source());
            markClaimed(parcel.id());
            delivered++;
        }
        if (delivered > 0) {
            core.messages().send(player, "mailbox.delivered", "count", String.valueOf(delivered));
        }
        return delivered;
    }

    private void markClaimed(long id) {
        core.database().update("UPDATE " + core.database().tMailbox
                + " SET claimed_at = ? WHERE id = ?", System.currentTimeMillis(), id);
    }

    public int purge(long olderThanMillis) {
        return core.database().update("DELETE FROM " + core.database().tMailbox
                + " WHERE claimed_at > 0 AND claimed_at < ?", System.currentTimeMillis() - olderThanMillis);
    }
}
