/*
 * Builds the six-row admin hub. Its buttons summarise the season, tier rewards, quests, players,
 * boosters, challenges, diagnostics and reload. Most buttons open a submenu that is given this
 * menu as its parent. All counts are read once per build, so they show the state at the moment the
 * menu was drawn. The reload button runs the plugin's full reload, reports how long it took and
 * how many config problems remain, and then reopens the hub.
 */
package net.lorletix.battlepass.gui.admin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.season.Season;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The admin hub: season control, diagnostics and maintenance. */
public final class AdminMenu extends Menu {

    /**
     * Handed to the season and player submenus and used for reload.
     */
    private final ShadowBattlePassPlugin plugin;

    public AdminMenu(BattlePassCore core, Player viewer, ShadowBattlePassPlugin plugin) {
        super(core, viewer);
        this.plugin = plugin;
    }

    @Override
    protected Component title() {
        return this.text("admin.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        this.frame(Material.BLACK_STAINED_GLASS_PANE);
        // The season may be null; it picks the season lore and guards the tier rewards button.
        Season season = this.core.seasons().active();

        // Season overview.
        List<Component> seasonLore = new ArrayList<>();
        if (season == null) {
            seasonLore.addAll(this.lore("admin.season.none"));
        } else {
            // A negative time left is shown as "-" rather than as a duration.
            long left = this.core.seasons().millisLeft();
            seasonLore.addAll(this.lore("admin.season.lore",
                    "id", season.id(), "tiers", String.valueOf(season.maxTier()),
                    "tracks", String.valueOf(season.tracks().size()),
                    "xp", NumberUtil.format(season.totalXp(), this.locale()),
                    "left", left < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(left)),
                    "forced", this.core.seasons().forced() ? "*" : "",
                    "players", String.valueOf(this.core.leaderboard().participants())));
        }
        // The season button glows only while a season is active.
        this.set(10, ItemBuilder.of(Material.NETHER_STAR).name(this.text("admin.season.title"))
                .lore(seasonLore).glow(season != null).hideAll().build(), event -> {
            this.click();
            this.openLater(new AdminSeasonMenu(this.core, this.viewer, this.plugin).parent(this));
        });

        // Tier rewards.
        this.set(12, ItemBuilder.of(Material.CHEST).name(this.text("admin.rewards.title"))
                .lore(this.lore("admin.rewards.lore")).hideAll().build(), event -> {
            // The handler uses the season read during build; with none, it plays the error sound
            // and opens nothing.
            if (season == null) {
                this.error();
                return;
            }
            this.click();
            this.openLater(new AdminTierListMenu(this.core, this.viewer, season).parent(this));
        });

        // Quest library overview.
        this.set(14, ItemBuilder.of(Material.WRITABLE_BOOK).name(this.text("admin.quests.title"))
                .lore(this.lore("admin.quests.lore",
                        "quests", String.valueOf(this.core.quests().questCount()),
                        "pools", String.valueOf(this.core.quests().pools().size()),
                        "tracked", String.valueOf(this.core.quests().trackedPlayers())))
                .hideAll().build(), event -> {
            this.click();
            this.openLater(new AdminQuestMenu(this.core, this.viewer).parent(this));
        });

        // Player inspection.
        this.set(16, ItemBuilder.of(Material.PLAYER_HEAD).name(this.text("admin.players.title"))
                .lore(this.lore("admin.players.lore",
                        "online", String.valueOf(Bukkit.getOnlinePlayers().size()),
                        "cached", String.valueOf(this.core.passes().cached())))
                .hideAll().build(), event -> {
            this.click();
            this.openLater(new AdminPlayerListMenu(this.core, this.viewer, this.plugin).parent(this));
        });

        // Boosters.
        this.set(28, ItemBuilder.of(Material.BLAZE_POWDER).name(this.text("admin.boosters.title"))
                .lore(this.lore("admin.boosters.lore",
                        "count", String.valueOf(this.core.boosters().count()),
                        "status", this.core.boosters().status()))
                .hideAll().build(), event -> {
            // Boosters have no submenu; the click sends a hint message and closes the menu.
            this.click();
            this.core.messages().send(this.viewer, "admin.boosters.hint");
            this.close();
        });

        // Challenges.
        int running = this.core.challenges().running().size();
        this.set(30, ItemBuilder.of(Material.BEACON).name(this.text("admin.challenges.title"))
                .lore(this.lore("admin.challenges.lore",
                        "defined", String.valueOf(this.core.challenges().all().size()),
                        "running", String.valueOf(running)))
                .glow(running > 0).hideAll().build(), event -> {
            this.click();
            this.openLater(new AdminChallengeMenu(this.core, this.viewer).parent(this));
        });

        // Diagnostics.
        this.set(32, ItemBuilder.of(Material.REDSTONE_TORCH).name(this.text("admin.diagnostics.title"))
                .lore(this.diagnostics()).hideAll().build());

        // Reload.
        this.set(34, ItemBuilder.of(Material.SUNFLOWER).name(this.text("admin.reload.title"))
                .lore(this.lore("admin.reload.lore")).hideAll().build(), event -> {
            // The timer covers only reloadEverything. The problem count is read after the reload,
            // and reopen rebuilds the hub from the reloaded state.
            long start = System.currentTimeMillis();
            this.plugin.reloadEverything();
            this.success();
            this.core.messages().send(this.viewer, "admin.reload.done",
                    "millis", String.valueOf(System.currentTimeMillis() - start),
                    "problems", String.valueOf(this.core.configs().problems().size()));
            this.reopen();
        });

        // Slot 49 is the bottom-centre of the six rows.
        this.set(49, ItemBuilder.of(Material.BARRIER).name(this.text("common.close")).hideAll().build(),
                event -> {
                    this.click();
                    this.close();
                });
    }

    /**
     * The diagnostics lore is the core figures, then a blank line, then one line per suite plugin
     * marked installed, then a status line for each integration.
     */
    private List<Component> diagnostics() {
        List<Component> lines = new ArrayList<>(this.lore("admin.diagnostics.lore",
                "storage", this.core.database().description(),
                "startup", String.valueOf(this.core.startupMillis()),
                "errors", String.valueOf(this.core.errors().count()),
                "last-error", this.core.errors().lastMessage(),
                "history-queue", String.valueOf(this.core.history().queued()),
                "folia", this.core.scheduler().isFolia() ? "*" : "",
                "problems", String.valueOf(this.core.configs().problems().size())));
        lines.add(Component.empty());
        for (Map.Entry<String, Boolean> entry : this.core.suite().installed().entrySet()) {
            // Entries mapped to false are skipped, so only installed suite plugins get a line.
            if (!entry.getValue()) continue;
            lines.add(this.text("admin.diagnostics.suite", "plugin", entry.getKey()));
        }
        lines.add(this.text("admin.diagnostics.economy", "value", this.core.economy().status()));
        lines.add(this.text("admin.diagnostics.permissions", "value", this.core.permissions().status()));
        lines.add(this.text("admin.diagnostics.regions", "value", this.core.regions().status()));
        lines.add(this.text("admin.diagnostics.skyblock", "value", this.core.skyblock().status()));
        lines.add(this.text("admin.diagnostics.crates", "value", this.core.crates().status()));
        lines.add(this.text("admin.diagnostics.items", "value", this.core.items().status()));
        lines.add(this.text("admin.diagnostics.papi", "value", this.core.placeholders().status()));
        return lines;
    }
}
