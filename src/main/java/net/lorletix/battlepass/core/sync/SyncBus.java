package net.lorletix.battlepass.core.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorletix.battlepass.BattlePassCore;

/**
 * Keeps a network of servers agreeing.
 *
 * <p>Events are written to a table in the shared database; every server polls it and runs the
 * handler registered for each event type that another server published.
 */
public final class SyncBus {

    private final BattlePassCore core;
    private final boolean enabled;
    /** Only the primary purges old sync events. */
    private final boolean primary;
    private final String serverId;
    private final long pollMillis;
    private final long keepMillis;

    /**
     * Keys are always stored lower-cased, and publish lower-cases the type it writes, so matching
     * is case-insensitive.
     */
    private final Map<String, Consumer<String>> handlers = new LinkedHashMap<>();
    /**
     * -1 means start() has not run. poll() does nothing until then.
     */
    private volatile long lastSeen = -1;
    private volatile long lastPoll;
    private volatile int received;
    private volatile int sent;

    public SyncBus(BattlePassCore core, boolean enabled, boolean primary,
                   String serverId, long pollMillis, long keepMillis) {
        this.core = core;
        this.enabled = enabled;
        this.primary = primary;
        this.serverId = serverId;
        // Polling is floored at one second, and retention at one minute.
        this.pollMillis = Math.max(1000, pollMillis);
        this.keepMillis = Math.max(60_000, keepMillis);
    }

    /** Records the newest existing event so we only react to things that happen from now on. */
    public void start() {
        if (!enabled) {
            return;
        }
        Long highest = core.database().first(
                "SELECT MAX(id) FROM " + core.database().tSync, r -> r.getLong(1));
        // With no events yet, this becomes 0, so every event inserted later has a larger id and is
        // read.
        lastSeen = highest == null ? 0 : highest;
        core.logger().info("Sync: server '" + serverId + "'"
                + (primary ? " (primary)" : " (follower)") + ", polling every " + pollMillis / 1000 + "s.");
    }

    /** Registers what to do with an incoming event. */
    public void on(String type, Consumer<String> handler) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale, so keys match
        // what publish stored.
        handlers.put(type.toLowerCase(Locale.ROOT), handler);
    }

    /** Sends an event to the other servers. No-op when sync is off, so callers never need to check. */
    public void publish(String type, String payload) {
        if (!enabled) {
            return;
        }
        // The payload is cut to 512 characters to fit the column. Handlers then receive the
        // shortened text.
        core.database().insert(
                "INSERT INTO " + core.database().tSync
                        + " (server, type, payload, created_at) VALUES (?,?,?,?)",
                serverId, type.toLowerCase(Locale.ROOT),
                payload == null ? null : (payload.length() > 512 ? payload.substring(0, 512) : payload),
                System.currentTimeMillis());
        // sent is counted only after the insert call returns.
        sent++;
    }

    /** Reads events from the other servers and runs their handlers. */
    public void poll() {
        if (!enabled || lastSeen < 0) {
            return;
        }
        lastPoll = System.currentTimeMillis();

        // At most 500 events are read per poll. A larger backlog drains over the following polls,
        // because lastSeen moves forward.
        List<Object[]> rows = core.database().query(
                "SELECT id, server, type, payload FROM " + core.database().tSync
                        + " WHERE id > ? ORDER BY id ASC LIMIT 500",
                r -> new Object[]{ r.getLong(1), r.getString(2), r.getString(3), r.getString(4) },
                lastSeen);

        for (Object[] row : rows) {
            long id = (Long) row[0];
            // lastSeen advances before this server's own events and unhandled types are skipped,
            // so they are never read again.
            if (id > lastSeen) {
                lastSeen = id;
            }
            if (serverId.equals(row[1])) {
                continue;
            }
            Consumer<String> handler = handlers.get(String.valueOf(row[2]));
            if (handler == null) {
                continue;
            }
            try {
                // A null payload reaches the handler as an empty string.
                handler.accept(row[3] == null ? "" : String.valueOf(row[3]));
                received++;
            } catch (Exception e) {
                // A failed handler is reported but not retried, since lastSeen has already moved
                // past its event.
                core.errors().report(e, "sync message " + row[2]);
            }
        }
    }

    /** Drops old events. Only the primary does this. */
    public void purge() {
        if (!enabled || !primary) {
            return;
        }
        // The cutoff uses this server's clock against created_at values written by each publishing
        // server.
        core.database().update("DELETE FROM " + core.database().tSync + " WHERE created_at < ?",
                System.currentTimeMillis() - keepMillis);
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * When sync is off, this always returns true, even if primary was passed as false.
     */
    public boolean primary() {
        // Standalone servers are primary for their own (only) database.
        return !enabled || primary;
    }

    public String serverId() {
        return serverId;
    }

    public long pollMillis() {
        return pollMillis;
    }

    public String status() {
        if (!enabled) {
            return "off";
        }
        return serverId + (primary ? " (primary)" : " (secondary)")
                + ", " + sent + " sent, " + received + " received";
    }

    public long lastPoll() {
        return lastPoll;
    }
}
