/*
 * Keeps the plugin's per-player state in step with connections. Join first writes the player's
 * database row, then warms the caches and defers the per-player services to a delayed task on the
 * player's scheduler. Quit clears in-memory state at once, then collects the write tasks that each
 * service returns from detach. An async task runs those writes after stamping last_seen. Errors in
 * either direction go to the error reporter, each under its own label.
 */
package net.lorletix.battlepass.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.progress.PlayerPass;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Ingresso e uscita.
 *
 * Ingresso: sul thread asincrono si registra il giocatore e si caricano pass
 * e portafoglio; missioni, statistiche, streak, posta e barre girano invece
 * sul thread del giocatore, un secondo dopo.
 */
public final class PlayerListener implements Listener {

    private final BattlePassCore core;

    public PlayerListener(BattlePassCore core) {
        this.core = core;
    }

    /**
     * MONITOR makes this handler run after the handlers of every other priority, and it never
     * changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        core.scheduler().async(() -> {
            try {
                // The row is written even when the player has already left, so name, locale and
                // last_seen are still recorded.
                remember(player);
                // Gia' uscito: l'uscita ha staccato pass e portafoglio, non si rimettono in cache.
                if (!player.isOnline()) return;

                // Si carica in cache subito, cosi' l'uscita e' una pura scrittura.
                PlayerPass pass = core.passes().of(uuid);
                // The returned balance is thrown away; the call is made only to fill the wallet
                // cache.
                core.wallet().balance(uuid);

                // 20 ticks is about one second. The task uses the pass object loaded above rather
                // than looking it up again.
                core.scheduler().entityLater(player, () -> {
                    try {
                        // Setting joinedAt inside this block means any later join skips it, so
                        // join rewards are granted at most once per pass, and only while a season
                        // is active.
                        if (pass.joinedAt() == 0 && core.seasons().hasActive()) {
                            pass.joinedAt(System.currentTimeMillis());
                            pass.touch();
                            core.rewards().grant(player, core.seasons().active().joinRewards(), "season-join");
                        }
                        core.quests().ensureAssigned(player);
                        core.statistics().prime(player);
                        core.streaks().touchLogin(player);
                        core.mailbox().deliver(player);
                        core.notifications().showBarsTo(player);
                        if (core.settings().joinSummary()) {
                            core.notifications().summary(player);
                        }
                    } catch (Exception exception) {
                        // The separate labels tell failures in the delayed task apart from
                        // failures in the async part.
                        core.errors().report(exception, "join (main)");
                    }
                }, 20L);
            } catch (Exception exception) {
                core.errors().report(exception, "join (async)");
            }
        });
    }

    /**
     * Updates first and inserts only when the update reports no affected row, so first_seen is
     * written on the first join and left alone after that.
     */
    private void remember(Player player) {
        long now = System.currentTimeMillis();
        int updated = core.database().update(
                "UPDATE " + core.database().tPlayers
                        + " SET name = ?, last_seen = ?, locale = ? WHERE uuid = ?",
                player.getName(), now, core.messages().localeTagOf(player), player.getUniqueId().toString());
        if (updated <= 0) {
            core.database().update(
                    "INSERT INTO " + core.database().tPlayers
                            + " (uuid, name, first_seen, last_seen, locale) VALUES (?,?,?,?,?)",
                    player.getUniqueId().toString(), player.getName(), now, now, core.messages().localeTagOf(player));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // now is taken on the server thread at quit time, so last_seen holds the moment of
        // disconnect, not the time the async task runs.
        UUID uuid = event.getPlayer().getUniqueId();
        long now = System.currentTimeMillis();

        // Memoria locale: sincrona, costa poco.
        core.messages().forget(uuid);
        core.notifications().forget(uuid);
        core.objectives().forget(uuid);
        core.statistics().forget(uuid);
        core.input().cancel(event.getPlayer());

        // Scritture: spostate fuori dal thread del server, cosi' anche molti
        // disconnect insieme non diventano una coda di query sul thread principale.
        List<Runnable> pending = new ArrayList<>(4);
        // detach may return null, and add skips those. The list holds at most four tasks, one for
        // each detach call.
        add(pending, core.passes().detach(uuid));
        add(pending, core.quests().detach(uuid));
        add(pending, core.wallet().detach(uuid));
        add(pending, core.stats().detach(uuid));
        core.streaks().unload(uuid);

        core.scheduler().async(() -> {
            try {
                // last_seen is written before the detached writes. An exception stops whatever
                // writes remain, and it is reported once.
                core.database().update(
                        "UPDATE " + core.database().tPlayers + " SET last_seen = ? WHERE uuid = ?",
                        now, uuid.toString());
                for (Runnable write : pending) {
                    write.run();
                }
            } catch (Exception exception) {
                core.errors().report(exception, "quit flush");
            }
        });
    }

    /**
     * Drops null tasks so the async loop can run every entry without checking.
     */
    private static void add(List<Runnable> list, Runnable write) {
        if (write != null) list.add(write);
    }
}
