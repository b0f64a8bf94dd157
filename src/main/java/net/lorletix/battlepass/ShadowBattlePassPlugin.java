/*
 * Starts and stops the battle pass plugin. onEnable loads the configuration and messages and
 * checks the licence, then opens the database; if that fails the plugin disables itself and stops
 * there. Otherwise it builds the services and the sync bus, loads content, registers listeners,
 * optional integrations, commands and the API service, and arms the timers. onDisable closes
 * menus, unregisters the service, cancels scheduled work, flushes every store and closes the
 * database last. The single core object is the shared state that most listeners, commands, sync
 * handlers and tasks reach through.
 */
package net.lorletix.battlepass;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.api.ShadowBattlePassAPI;
import net.lorletix.battlepass.api.ShadowBattlePassProvider;
import net.lorletix.battlepass.command.AdminCommand;
import net.lorletix.battlepass.command.PassCommand;
import net.lorletix.battlepass.command.QuestCommand;
import net.lorletix.battlepass.core.command.ShadowCommand;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.gui.MenuManager;
import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.core.sync.SyncBus;
import net.lorletix.battlepass.core.util.Keys;
import net.lorletix.battlepass.listener.PlayerListener;
import net.lorletix.battlepass.objective.BlockTracker;
import net.lorletix.battlepass.objective.EntityTracker;
import net.lorletix.battlepass.objective.ItemTracker;
import net.lorletix.battlepass.objective.PlayerTracker;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.season.Season;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bootstrap: wires the core, the listeners and the commands, opens the database,
 * prints the start-up summary, and arms the periodic tasks.
 */
public final class ShadowBattlePassPlugin extends JavaPlugin {
    /**
     * Null until onEnable runs, and left without a database if opening it fails; onDisable and
     * callers of core() must allow for both.
     */
    private BattlePassCore core;
    /**
     * Filled in onEnable before the COMMANDS lifecycle handler reads it, so each registration pass
     * sees all three commands.
     */
    private final List<ShadowCommand> commands = new ArrayList<>();

    @Override
    public void onEnable() {
        // Start timestamp; the elapsed time is stored in the core and printed by the banner.
        long t0 = System.currentTimeMillis();

        core = new BattlePassCore(this);
        core.configs().load();
        // Problems are only logged as warnings; start-up goes on with whatever the configuration
        // loaded.
        List<String> validation = core.configs().problems();
        if (!validation.isEmpty()) {
            getLogger().warning("Configuration problems found (" + validation.size() + "):");
            for (String line : validation) getLogger().warning("  " + line);
        }
        ConfigFile config = core.configs().main();
        core.settings().load(config);
        core.messages().load();
        Keys.install(this);

        // The licence is checked before the storage is chosen: without the MySQL feature
        // this start-up falls back to the local file.
        core.licenses().start();
        // True only when the licence lacks the MySQL feature and the config asks for MySQL; a
        // licensed server, or one with MySQL off, leaves the flag alone.
        boolean freeMysql = !core.licenses().feature("MySQL", core.licenses().limits().mysql())
                && config != null && config.getBool("storage.mysql.enabled", false);
        if (freeMysql) {
            getLogger().warning("[free] MySQL is a Premium feature: this start-up uses the local file."
                    + " The config is left untouched, and once a licence is in place MySQL starts again on its own.");
            // Flipped on the loaded config before the Database constructor reads it, so this
            // start-up picks the local file.
            config.set("storage.mysql.enabled", false);
        }

        // A failure here disables the plugin and returns before any service, listener, command or
        // task exists, and core.database is never set, so onDisable returns early.
        try {
            core.database(new Database(this, config));
        } catch (Exception e) {
            getLogger().severe("Could not open the database: " + e.getMessage());
            getLogger().severe("ShadowBattlePass will not enable. Nothing has been written.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Order matters: openSyncBus reads the database and settings, content is loaded before
        // handlers are wired, and every handler is attached before the bus starts.
        core.buildServices();
        core.sync(openSyncBus());
        core.loadContent();
        wireSync();
        core.sync().start();

        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new MenuManager(), this);
        pm.registerEvents(core.input(), this);
        pm.registerEvents(new PlayerListener(core), this);
        pm.registerEvents(new BlockTracker(core), this);
        pm.registerEvents(new EntityTracker(core), this);
        pm.registerEvents(new ItemTracker(core), this);
        pm.registerEvents(new PlayerTracker(core), this);
        // The vouchers listener is registered only when licensed, although the banner still reads
        // core.vouchers().
        if (core.licenses().feature("vouchers and gifts", core.licenses().limits().vouchers())) {
            pm.registerEvents(core.vouchers(), this);
        }

        // Optional integrations.
        try {
            // All integrations share one try, so a failure in an earlier step also skips the later
            // ones in this block.
            pm.registerEvents(core.suite(), this);
            core.suite().enable();
            if (core.licenses().feature("placeholders", core.licenses().limits().presentation())) {
                core.placeholders().install();
            }
            if (core.licenses().feature("market, tokens and votes", core.licenses().limits().market())) {
                core.suiteEvents().install();
            }
            if (core.licenses().feature("holograms", core.licenses().limits().presentation())) {
                // The delayed load uses 40 ticks, about two seconds at 20 ticks per second.
                core.holograms().detect();
                // Loaded a little later, after the start-up burst.
                core.scheduler().globalLater(() -> core.holograms().load(), 40L);
            }
        } catch (Throwable t) {
            // A failing soft dependency must not take the whole pass down.
            getLogger().warning("An optional integration failed to start: " + t);
        }

        commands.add(new PassCommand(core));
        commands.add(new QuestCommand(core));
        commands.add(new AdminCommand(core, this));
        // Commands go through the Paper lifecycle registrar rather than plugin.yml; the handler
        // registers each command's name, description and aliases with the command object as
        // executor.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (ShadowCommand command : commands) {
                event.registrar().register(command.name(), command.descriptionText(), command.aliases(), command);
            }
        });

        ShadowBattlePassAPI api = new ShadowBattlePassProvider(core);
        // Exposes the API through the Bukkit services manager; onDisable unregisters it with
        // unregisterAll.
        Bukkit.getServicesManager().register(ShadowBattlePassAPI.class, api, this, ServicePriority.Normal);

        startTasks();

        long elapsed = System.currentTimeMillis() - t0;
        // Stored before the banner prints it.
        core.startupMillis(elapsed);
        banner(elapsed);

        // One more reading once the rest of the start-up has settled; logged only if it changed.
        String status = integrationLine();
        // The first reading is taken now and compared 60 ticks later, about three seconds; an
        // unchanged line logs nothing.
        core.scheduler().globalLater(() -> {
            String now = integrationLine();
            if (!now.equals(status)) getLogger().info("Integrazioni: " + now);
        }, 60L);
    }

    /** Decides whether cross-server sync is on and builds the bus. */
    private SyncBus openSyncBus() {
        // Matched exactly against six spellings; any other value falls to default, where sync is
        // on unless storage is the local file.
        String mode = core.settings().syncMode();
        boolean wanted = switch (mode) {
            case "ON", "TRUE", "YES" -> true;
            case "OFF", "FALSE", "NO" -> false;
            default -> !core.database().usingLocalFile();
        };
        // The licence can only switch sync off, never on.
        if (wanted && !core.licenses().feature("cross-server pass", core.licenses().limits().network())) {
            wanted = false;
        }
        return new SyncBus(core, wanted, core.settings().syncPrimary(), serverId(),
                core.settings().syncPollMillis(), core.settings().syncKeepMillis());
    }

    /** A name for this server: configured, or host + port, at most 48 characters. */
    private String serverId() {
        String configured = core.settings().syncServerId();
        // A blank value, null or "auto" (any case) derives the id from the host name and port
        // instead.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("auto")) {
            // A configured id keeps its first 48 characters.
            return configured.length() > 48 ? configured.substring(0, 48) : configured;
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Used when the local host name cannot be resolved, giving for example "server-25565".
            host = "server";
        }
        String base = host + "-" + Bukkit.getPort();
        // The derived id keeps its last 48 characters so the port survives: a 60-character host
        // plus "-25565" is 66 characters, and the first 18 are dropped.
        return base.length() > 48 ? base.substring(base.length() - 48) : base;
    }

    /** What another server's change has to do on this one. */
    private void wireSync() {
        SyncBus bus = core.sync();
        // A season change reloads seasons, then lets quests react, then marks the leaderboard
        // stale, all on the global scheduler.
        bus.on("season", payload -> core.scheduler().global(() -> {
            core.seasons().load();
            core.quests().onSeasonChanged();
            core.leaderboard().markStale();
            getLogger().info("Sync: the season changed on another server, reloaded.");
        }));
        // Not wrapped in the scheduler, so the reload runs on whichever thread the bus delivers
        // on, as does the progress refresh below.
        bus.on("booster", payload -> core.boosters().reload());
        bus.on("challenge", payload -> core.scheduler().global(() -> {
            core.challenges().load();
            core.notifications().tickBars();
        }));
        bus.on("progress", payload -> core.challenges().refresh());
        // The payload is expected to be a player UUID string.
        bus.on("pass", payload -> {
            try {
                UUID uuid = UUID.fromString(payload);
                // Handled on the global scheduler rather than the poller thread.
                core.scheduler().global(() -> {
                    core.passes().unload(uuid);
                    // Unloading then asking again drops the cached pass and loads the row the
                    // other server wrote.
                    core.passes().of(uuid); // load the fresh row at once
                });
            } catch (IllegalArgumentException ignored) {
                // A malformed payload is ignored.
            }
        });
        // A remote reload runs the same path as reloadEverything on the global scheduler.
        bus.on("reload", payload -> core.scheduler().global(this::reloadEverything));
    }

    /**
     * Called once from onEnable; every timer wraps its body so one failing run is reported and the
     * next run still happens.
     */
    private void startTasks() {
        // Database work runs on async timers.
        long flushMillis = core.settings().flushIntervalMillis();
        // Flush runs in this order; an exception in one store skips the remaining stores for that
        // round only.
        core.scheduler().asyncTimer(() -> {
            try {
                core.passes().flush();
                core.quests().flush();
                core.wallet().flush();
                core.stats().flush();
                core.history().flush();
                core.team().flush();
                core.challenges().flush();
            } catch (Exception e) {
                core.errors().report(e, "storage flush");
            }
        }, flushMillis, flushMillis);

        long leaderboardMillis = core.settings().leaderboardRefreshMillis();
        core.scheduler().asyncTimer(() -> {
            try {
                // The leaderboard is rebuilt off the main thread, then hologram refresh is handed
                // to the global scheduler.
                core.leaderboard().refresh();
                core.scheduler().global(() -> core.holograms().refresh());
            } catch (Exception e) {
                core.errors().report(e, "leaderboard refresh");
            }
        }, leaderboardMillis, leaderboardMillis);

        // Once a minute: season clock, challenges, boosters and pending input.
        core.scheduler().globalTimer(() -> {
            try {
                // 1200 ticks is one minute at 20 ticks per second.
                core.seasons().tick();
                core.challenges().tick();
                core.boosters().sweep();
                core.input().sweep();
            } catch (Exception e) {
                core.errors().report(e, "minute tick");
            }
        }, 1200L, 1200L);

        // Every five seconds: statistics.
        core.scheduler().globalTimer(() -> {
            try {
                core.statistics().tick();
            } catch (Exception e) {
                core.errors().report(e, "statistics tick");
            }
        }, 100L, 100L);

        // Every 30 seconds: make sure online players have their quests assigned, and refresh the bars.
        core.scheduler().globalTimer(() -> {
            try {
                // Each online player is checked every 600 ticks, thirty seconds, so missing quest
                // assignments are filled without a join event.
                for (Player player : Bukkit.getOnlinePlayers()) core.quests().ensureAssigned(player);
                core.notifications().tickBars();
            } catch (Exception e) {
                core.errors().report(e, "quest cycle check");
            }
        }, 600L, 600L);

        // Changes from other servers are polled only when sync is on.
        if (core.sync().enabled()) {
            // Only armed when the bus started enabled; turning sync on later needs a restart to
            // add this poller.
            long pollMillis = core.sync().pollMillis();
            core.scheduler().asyncTimer(() -> {
                try {
                    core.sync().poll();
                } catch (Exception e) {
                    core.errors().report(e, "sync poll");
                }
            }, pollMillis, pollMillis);
        }

        // The island level is polled rather than tracked, and only when some quest uses it.
        if (core.skyblock().available()) {
            core.scheduler().globalTimer(() -> {
                try {
                    // Checked on each run, so quests loaded after start-up begin being polled, but
                    // the timer exists only if SkyBlock was available at start.
                    if (!core.quests().anyQuestUses(ObjectiveType.ISLAND_LEVEL)) return;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        long level = core.skyblock().islandLevel(player.getUniqueId());
                        // A level of zero or below is not fired.
                        if (level > 0) core.objectives().fire(player, ObjectiveType.ISLAND_LEVEL, level);
                    }
                } catch (Exception e) {
                    core.errors().report(e, "island level poll");
                }
            }, 1200L, 1200L);
        }

        // Net worth and token balances are polled too, only when some quest uses them.
        if (core.economy().hasMarket() || core.economy().hasTokens()) {
            core.scheduler().globalTimer(() -> {
                try {
                    // Wealth is polled only with a market present and a quest using
                    // PORTFOLIO_VALUE; tokens only when a quest uses TOKEN_HOLD, otherwise the
                    // list is empty.
                    boolean wantsWealth = core.economy().hasMarket()
                            && core.quests().anyQuestUses(ObjectiveType.PORTFOLIO_VALUE);
                    List<String> watched = core.quests().anyQuestUses(ObjectiveType.TOKEN_HOLD)
                            ? core.economy().tokenIds() : List.of();
                    // Nothing to report this round, so the player loop is skipped.
                    if (!wantsWealth && watched.isEmpty()) return;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (wantsWealth) {
                            long worth = core.economy().netWorth(player.getUniqueId());
                            if (worth > 0) core.objectives().fire(player, ObjectiveType.PORTFOLIO_VALUE, worth);
                        }
                        // The current balance is reported, not the delta.
                        for (String token : watched) {
                            long units = core.economy().tokenBalance(player.getUniqueId(), token);
                            if (units <= 0) continue;
                            // Each token is fired separately by its id, with the player's current
                            // location.
                            core.objectives().named(player, ObjectiveType.TOKEN_HOLD, units, token, player.getLocation());
                        }
                    }
                } catch (Exception e) {
                    core.errors().report(e, "market poll");
                }
            }, 1200L, 1200L);
        }

        // Daily housekeeping, first run after an hour.
        core.scheduler().asyncTimer(() -> {
            // This timer's delay and period are in milliseconds: first run after 3_600_000 ms, one
            // hour, then every 86_400_000 ms, one day.
            try {
                // Days are converted with a long multiplier, so 30 days becomes 2_592_000_000 ms
                // without int overflow; zero or fewer days skips history purging, while the
                // mailbox purge has no such guard.
                if (core.settings().historyKeepDays() > 0) {
                    core.history().purge(core.settings().historyKeepDays() * 86_400_000L);
                }
                core.mailbox().purge(core.settings().mailboxKeepDays() * 86_400_000L);
                core.quests().purge(core.settings().questKeepDays());
                core.sync().purge();
            } catch (Exception e) {
                core.errors().report(e, "housekeeping");
            }
        }, 3_600_000L, 86_400_000L);
    }

    @Override
    public void onDisable() {
        // Nothing to save if onEnable never created the core or never opened the database.
        if (core == null || core.database() == null) return;
        // Closing menus and unhooking display integrations may fail during shutdown; those errors
        // are swallowed so saving still happens.
        try {
            MenuManager.closeAll();
        } catch (Throwable t) { }
        Bukkit.getServicesManager().unregisterAll(this);
        // Scheduled tasks are cancelled before the final save, so timers stop starting new
        // flushes.
        core.scheduler().cancelAll();
        try {
            core.holograms().clear();
            core.placeholders().uninstall();
        } catch (Throwable t) { }
        try {
            // The same stores as the periodic flush, with passes flushed through the blocking
            // variant; a failure is logged and skips the stores after it.
            core.passes().flushBlocking();
            core.quests().flush();
            core.wallet().flush();
            core.stats().flush();
            core.history().flush();
            core.team().flush();
            core.challenges().flush();
        } catch (Exception e) {
            getLogger().severe("Could not save on shutdown: " + e.getMessage());
        }
        // Closed last, after everything has been saved.
        if (core.database() != null) core.database().close();
        // Logged after the close, including when the save failed.
        getLogger().info("ShadowBattlePass stopped cleanly.");
    }

    /**
     * Prints the start-up summary; it reads the active season, which may be null and then shows
     * "none".
     */
    private void banner(long elapsedMillis) {
        Season season = core.seasons().active();
        getLogger().info("+-- ShadowBattlePass " + getPluginMeta().getVersion() + " ----------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion() + " | Java "
                + System.getProperty("java.version") + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage    " + core.database().description()
                + (core.sync().enabled() ? " | network: " + core.sync().status() : ""));
        getLogger().info("|  Season     " + (season == null ? "none"
                : season.id() + " (" + season.maxTier() + " tiers, " + season.tracks().size() + " tracks)"));
        getLogger().info("|  Quests     " + core.quests().questCount() + " in " + core.quests().pools().size() + " pools");
        getLogger().info("|  Challenges " + core.challenges().all().size()
                + " | Shop: " + core.shop().size() + " entries | Vouchers: " + core.vouchers().size());
        getLogger().info("|  Boosters   " + core.boosters().status());
        getLogger().info("|  Suite      " + core.suite().describe());
        getLogger().info("|  Item       " + core.items().status());
        getLogger().info("|  Integr.    " + integrationLine());
        getLogger().info("|  Languages  " + core.messages().languages().size() + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Start-up   " + elapsedMillis + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /** What each soft dependency resolved to, on one line. */
    private String integrationLine() {
        // Built from each integration's status string, so two calls can differ if a soft
        // dependency resolved in between.
        return "Economy=" + core.economy().status()
                + " | Permissions=" + core.permissions().status()
                + " | Regions=" + core.regions().status()
                + " | SkyBlock=" + core.skyblock().status()
                + " | Crates=" + core.crates().status()
                + " | Papi=" + core.placeholders().status()
                + " | Events=" + core.suiteEvents().status()
                + " | Holograms=" + core.holograms().status();
    }

    /** Reloads configuration, messages and content, then the loaded passes. */
    public void reloadEverything() {
        // Open menus are closed first, then config, settings, messages and content are reloaded in
        // that order, and finally the loaded passes; settings depend on the freshly loaded main
        // config.
        MenuManager.closeAll();
        core.configs().load();
        core.settings().load(core.configs().main());
        core.messages().load();
        core.loadContent();
        core.passes().reloadAll();
    }

    /**
     * Returns null before onEnable has run.
     */
    public BattlePassCore core() {
        return core;
    }
}
