/*
 * Builds a season overview hub whose title, row count and filler come from the "info" menu layout,
 * each with a hard-coded fallback. The top centre shows the season. Row two shows up to seven
 * tracks. Slots 19, 21, 23 and 25 show boosters, the challenge, the login streak and the mailbox.
 * Slot 31 shows a recap book, and the bottom centre holds the back door. Track, challenge and
 * recap clicks open a child menu with this menu as parent. The mailbox click delivers in place and
 * refreshes.
 */
package net.lorletix.battlepass.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.booster.BoosterService;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.gui.MenuLayout;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.notify.RecapService;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Hub informativo della stagione: tutto cio' che il giocatore deve sapere in un colpo solo. */
public final class InfoMenu extends Menu {

    /**
     * Holds this menu's configurable title, rows and filler, read from the "info" layout section.
     */
    private final MenuLayout layout;

    public InfoMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("info"), core.messages(), "info");
    }

    @Override
    protected Component title() {
        return layout.component("title", "<gradient:#90CAF9:#1565C0><bold>Informazioni</bold></gradient>");
    }

    @Override
    protected int rows() { return layout.rows("rows", 6); }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));
        // season may be null, in which case identity shows a barrier item and tracks draws
        // nothing. pass is fetched regardless.
        Season season = core.seasons().active();
        PlayerPass pass = core.passes().of(viewer.getUniqueId());

        // riga 1: identita' della stagione
        identity(season, pass);

        // riga 2: i percorsi disponibili
        tracks(season, pass);

        // riga 3: i quattro pilastri di coinvolgimento
        boosters();
        challenge();
        streak();
        mailbox();

        // riga 4: recap della stagione
        recap(season);

        set((rows() - 1) * 9 + 4, ItemBuilder.of(Material.OAK_DOOR)
                .name(text("common.back")).hideAll().build(), event -> { click(); back(); });
    }

    private void identity(Season season, PlayerPass pass) {
        if (season == null) {
            set(4, ItemBuilder.of(Material.BARRIER).name(text("pass.no-season.title"))
                    .lore(lore("pass.no-season.lore")).hideAll().build());
            return;
        }
        // A negative remaining time is shown as "-" rather than as a duration.
        long millis = core.seasons().millisLeft();
        List<Component> lore = new ArrayList<>();
        for (String raw : season.description()) lore.add(mini(raw));
        lore.add(Component.empty());
        // The season percent truncates the progress fraction. For example, 0.734 is shown as 73.
        // The participant count comes from the leaderboard service.
        lore.addAll(lore("info.season.lore",
                "tier", String.valueOf(pass.tier()),
                "max", String.valueOf(season.maxTier()),
                "xp", NumberUtil.format(pass.xp(), locale()),
                "total", NumberUtil.format(season.totalXp(), locale()),
                "percent", String.valueOf((int) (core.passes().seasonProgress(pass) * 100)),
                "bar", NumberUtil.bar(core.passes().seasonProgress(pass), core.settings().barLength(),
                        core.settings().barFull(), core.settings().barEmpty()),
                "left", millis < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(millis)),
                "participants", String.valueOf(core.leaderboard().participants())));
        set(4, ItemBuilder.of(Material.NETHER_STAR).name(mini(season.display()))
                .lore(lore).glow(true).hideAll().build());
    }

    private void tracks(Season season, PlayerPass pass) {
        if (season == null) return;
        // Track buttons run from slot 10 to slot 16, so at most seven tracks are shown, in
        // orderedTracks order.
        int slot = 10;
        for (Track track : season.orderedTracks()) {
            if (slot > 16) break;
            boolean owned = core.passes().hasTrack(viewer, pass, track.id());
            int tiersWithRewards = 0;
            // Counts the tiers that carry rewards on this track. This is the total shown next to
            // the claimed count.
            for (Tier tier : season.tiers()) if (tier.hasRewards(track.id())) tiersWithRewards++;
            List<Component> lore = new ArrayList<>();
            for (String raw : track.description()) lore.add(mini(raw));
            // The blank separator is added only when the track has description lines.
            if (!lore.isEmpty()) lore.add(Component.empty());
            // Owned and locked tracks use different lore keys. A non-positive money or coin price
            // is shown as "-".
            lore.addAll(lore(owned ? "info.track.owned" : "info.track.locked",
                    "rewards", String.valueOf(tiersWithRewards),
                    "claimed", String.valueOf(pass.claimedCount(track.id())),
                    "money", track.price() <= 0d ? "-"
                            : core.economy().format(track.price(), track.currency()),
                    "coins", track.coinPrice() <= 0 ? "-" : NumberUtil.format(track.coinPrice(), locale())));
            set(slot++, ItemBuilder.of(track.icon()).name(mini(track.display()))
                    .lore(lore).glow(owned).hideAll().build(), event -> {
                click();
                // Track, challenge and recap menus are opened through openLater with this menu as
                // parent, so their back button returns here.
                openLater(new TrackMenu(core, viewer, track).parent(this));
            });
        }
    }

    private void boosters() {
        // The boosters, the named windows and the combined multiplier are all read for this
        // viewer.
        List<BoosterService.Booster> active = core.boosters().activeFor(viewer);
        List<String> windows = core.boosters().activeWindows();
        double multiplier = core.boosters().multiplierFor(viewer);
        List<Component> lore = new ArrayList<>();
        // The mode symbol is "+" when boosters stack and "*" otherwise.
        lore.addAll(lore("info.booster.lore",
                "multiplier", NumberUtil.multiplier(multiplier, locale()),
                "mode", core.boosters().stacking() ? "+" : "*"));
        if (!windows.isEmpty()) {
            lore.add(Component.empty());
            for (String window : windows) lore.add(mini(window));
        }
        if (!active.isEmpty()) {
            lore.add(Component.empty());
            // One timestamp is taken for the whole list, so every booster's remaining time is
            // measured against the same instant.
            long now = System.currentTimeMillis();
            for (BoosterService.Booster booster : active) {
                // A negative remaining time is shown as "-" rather than as a duration.
                long left = booster.millisLeft(now);
                lore.add(text("info.booster.entry",
                        "multiplier", NumberUtil.multiplier(booster.multiplier(), locale()),
                        "source", booster.source() == null ? "-" : booster.source(),
                        "time", left < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(left))));
            }
        }
        set(19, ItemBuilder.of(Material.BLAZE_POWDER)
                .name(text("info.booster.title", "multiplier",
                        NumberUtil.multiplier(multiplier, locale())))
                .lore(lore).glow(multiplier > 1.0).hideAll().build());
    }

    private void challenge() {
        List<ChallengeService.Live> running = core.challenges().running();
        if (running.isEmpty()) {
            set(21, ItemBuilder.of(Material.GRAY_DYE).name(text("info.challenge.none.title"))
                    .lore(lore("info.challenge.none.lore")).hideAll().build());
            return;
        }
        // As in the challenge menu, only the first running challenge is summarised.
        ChallengeService.Live live = running.get(0);
        ChallengeService.Challenge definition = core.challenges().definition(live.id());
        List<Component> lore = new ArrayList<>();
        // A missing definition still shows live progress, but with a beacon icon and the "none"
        // title. The item stays clickable.
        if (definition != null) {
            for (String raw : definition.description()) lore.add(mini(raw));
            lore.add(Component.empty());
        }
        lore.addAll(lore("info.challenge.lore",
                "progress", NumberUtil.format(live.progress(), locale()),
                "goal", NumberUtil.format(live.goal(), locale()),
                "percent", String.valueOf((int) (live.ratio() * 100)),
                "bar", NumberUtil.bar(live.ratio(), core.settings().barLength(),
                        core.settings().barFull(), core.settings().barEmpty()),
                "time", TimeUtil.until(live.endsAt()),
                "mine", NumberUtil.format(live.contribution(viewer.getUniqueId()), locale())));
        set(21, ItemBuilder.of(definition == null ? Material.BEACON : definition.icon())
                .name(definition == null ? text("info.challenge.none.title") : mini(definition.display()))
                .lore(lore).glow(true).hideAll().build(), event -> {
            click();
            openLater(new ChallengeMenu(core, viewer).parent(this));
        });
    }

    private void streak() {
        // Streak values are read for the "login" streak type. The item badge clamps the current
        // streak to the range 1 to 64, so a streak of 0 shows 1 and a streak of 100 shows 64.
        int current = core.streaks().current(viewer.getUniqueId(), "login");
        set(23, ItemBuilder.of(Material.CLOCK)
                .name(text("info.streak.title", "days", String.valueOf(current)))
                .lore(lore("info.streak.lore",
                        "days", String.valueOf(current),
                        "best", String.valueOf(core.streaks().best(viewer.getUniqueId(), "login")),
                        "total", String.valueOf(core.streaks().total(viewer.getUniqueId(), "login")),
                        "grace", String.valueOf(core.settings().streakGraceDays())))
                .badge(Math.max(1, Math.min(64, current))).hideAll().build());
    }

    private void mailbox() {
        // pending is captured when the menu is built, and the click handler uses that captured
        // value. refresh rebuilds the menu with a new count.
        int pending = core.mailbox().pendingCount(viewer.getUniqueId());
        set(25, ItemBuilder.of(pending > 0 ? Material.CHEST : Material.BARREL)
                .name(text("info.mailbox.title", "count", String.valueOf(pending)))
                .lore(lore("info.mailbox.lore", "count", String.valueOf(pending)))
                .glow(pending > 0).hideAll().build(), event -> {
            // Clicking an empty mailbox only plays the error feedback.
            if (pending <= 0) { error(); return; }
            int delivered = core.mailbox().deliver(viewer);
            // Success is signalled only if at least one item was actually delivered.
            if (delivered > 0) success(); else error();
            refresh();
        });
    }

    private void recap(Season season) {
        RecapService.Recap recap = core.recap().build(viewer.getUniqueId(), season);
        // With no recap, slot 31 keeps the frame filler and no stats button is shown.
        if (recap == null) return;
        List<Component> lore = new ArrayList<>(lore("info.stats.lore",
                "quests", String.valueOf(recap.questsDone()),
                "rewards", String.valueOf(recap.rewardsClaimed()),
                "place", String.valueOf(recap.place()),
                "participants", String.valueOf(recap.participants()),
                "coins", NumberUtil.format(recap.coinsEarned(), locale())));
        lore.add(Component.empty());
        int shown = 0;
        for (var entry : recap.stats().entrySet()) {
            // The post-increment lets entries through while shown is 0 to 7, so at most eight
            // stats are listed, in the map's iteration order.
            if (shown++ >= 8) break;
            // The stat label is looked up for the viewer's locale. Without a translation, the key
            // itself is shown with underscores turned to spaces, so "blocks_broken" becomes
            // "blocks broken".
            String label = core.messages().rawOrNull(core.messages().localeTagOf(viewer),
                    "stat." + entry.getKey());
            lore.add(text("info.stats.entry",
                    "stat", MessageService.markup(label == null ? entry.getKey().replace('_', ' ') : label),
                    "value", NumberUtil.format(entry.getValue(), locale())));
        }
        lore.add(Component.empty());
        lore.addAll(lore("info.stats.click"));
        set(31, ItemBuilder.of(Material.BOOK).name(text("info.stats.title"))
                .lore(lore).hideAll().build(), event -> {
            click();
            openLater(new RecapMenu(core, viewer, season).parent(this));
        });
    }
}
