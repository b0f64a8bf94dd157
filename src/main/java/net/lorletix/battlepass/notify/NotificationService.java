/*
 * Turns pass, quest, booster and challenge events into chat lines, titles, sounds and boss bars
 * through the message service. Per-player state lives in three concurrent maps: when the last XP
 * message went out, the XP gained since then, and each player's progress bar. forget clears all
 * three, and PlayerListener calls it on quit. One shared challenge bar is created by the first
 * challengeBar call and from then on is only updated, shown or hidden, never replaced. Most
 * methods ignore a null player and read their switches and intervals from the settings on every
 * call.
 */
package net.lorletix.battlepass.notify;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.booster.BoosterService;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Presentazione verso i giocatori: chat, BossBar, suoni, titoli.
 */
public final class NotificationService {

    private final BattlePassCore core;

    /** Ultimo invio del messaggio XP, in millisecondi (anti-spam). */
    private final Map<UUID, Long> lastActionBar = new ConcurrentHashMap<>();
    /** XP accumulato in attesa del prossimo messaggio. */
    private final Map<UUID, Long> pendingXp = new ConcurrentHashMap<>();

    /**
     * One bar per player, reused for every XP showing and dropped in forget.
     */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Shared by all players. It stays null until challengeBar first runs with the bar enabled, and
     * every other challenge method returns early while it is null.
     */
    private BossBar challengeBar;

    public NotificationService(BattlePassCore core) {
        this.core = core;
    }

    /* ------------------------------------------------------------------ pass */

    /**
     * Throttled: accumula lo XP e lo mostra al massimo una volta per
     * intervallo configurato.
     */
    public void xpGained(Player player, long amount, double multiplier, String source) {
        if (player == null || !core.settings().notifyXp()) return;

        UUID uuid = player.getUniqueId();
        // Every call adds to the pending total first, so gains inside the interval are kept and
        // shown as a sum later. Example with a 2000 ms interval: 5 XP at 0 ms shows 5; 3 at 500 ms
        // and 4 at 1200 ms wait as 7; then 6 at 2100 ms shows 13.
        pendingXp.merge(uuid, amount, Long::sum);

        long now = System.currentTimeMillis();
        Long last = lastActionBar.get(uuid);
        // No timer flushes the pending XP. It appears only with the next gain that falls outside
        // the interval.
        if (last != null && now - last < core.settings().actionBarIntervalMillis()) return;

        lastActionBar.put(uuid, now);
        Long accumulated = pendingXp.remove(uuid);
        // remove returns null only if the entry vanished after the merge; the current amount is
        // shown in that case.
        long shown = accumulated == null ? amount : accumulated;

        PlayerPass pass = core.passes().of(uuid);
        if (pass == null) return;

        Locale locale = core.messages().locale(player);
        String progress = NumberUtil.bar(core.passes().tierProgress(pass),
                core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty());

        // The multiplier placeholder stays empty unless the multiplier is above 1.
        core.messages().send(player, "notify.xp-gained",
                "amount", NumberUtil.format(shown, locale),
                "multiplier", multiplier > 1 ? NumberUtil.multiplier(multiplier, locale) : "",
                "tier", String.valueOf(pass.tier()),
                "bar", progress,
                "current", NumberUtil.format(core.passes().xpIntoTier(pass), locale),
                "needed", NumberUtil.format(core.passes().xpForNextTier(pass), locale));

        // The boss bar rides on the same throttle, so it refreshes only when a chat message was
        // actually sent.
        if (core.settings().bossBarEnabled()) {
            showProgressBar(player, pass);
        }
    }

    private void showProgressBar(Player player, PlayerPass pass) {
        // Created empty on first use; the name and progress are set right below.
        BossBar bar = bars.computeIfAbsent(player.getUniqueId(), uuid ->
                BossBar.bossBar(Component.empty(), 0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS));

        Locale locale = core.messages().locale(player);
        bar.name(core.messages().render(player, "notify.bossbar",
                "tier", String.valueOf(pass.tier()),
                "current", NumberUtil.format(core.passes().xpIntoTier(pass), locale),
                "needed", NumberUtil.format(core.passes().xpForNextTier(pass), locale)));
        // The bar accepts progress only from 0 to 1, so tierProgress is clamped: 1.3 becomes 1 and
        // -0.2 becomes 0.
        bar.progress((float) Math.max(0, Math.min(1, core.passes().tierProgress(pass))));

        player.showBossBar(bar);
        // shownAt is the timestamp that xpGained just stored for this showing. Example: a bar
        // shown at 1000 and again at 3500 ms leaves the first task seeing 3500, so the bar stays
        // up for the second showing.
        Long shownAt = lastActionBar.get(player.getUniqueId());
        // The delay comes from settings, in ticks. If forget removed the bar in the meantime,
        // current is null and nothing is hidden.
        core.scheduler().entityLater(player, () -> {
            BossBar current = bars.get(player.getUniqueId());
            // only the latest showing hides the bar
            if (current != null && Objects.equals(shownAt, lastActionBar.get(player.getUniqueId()))) player.hideBossBar(current);
        }, core.settings().bossBarTicks());
    }

    public void tierUp(Player player, Season season, int tier) {
        if (player == null) return;

        if (core.settings().notifyTierTitle()) {
            core.messages().title(player,
                    "notify.tier-up.title", "notify.tier-up.subtitle",
                    300L, 2000L, 600L,
                    "tier", String.valueOf(tier),
                    "roman", NumberUtil.roman(tier),
                    "max", String.valueOf(season.maxTier()));
        }

        core.messages().send(player, "notify.tier-up.chat",
                "tier", String.valueOf(tier),
                "max", String.valueOf(season.maxTier()),
                "pending", String.valueOf(core.passes().pendingCount(player)));

        // Broadcast solo sui tier multipli del valore configurato.
        if (core.settings().notifyTierBroadcast() > 0
                && tier % core.settings().notifyTierBroadcast() == 0) {
            // The > 0 test turns broadcasting off at 0 and also avoids a modulo by zero. With a
            // setting of 5, tiers 5, 10 and 15 are announced to every other online player.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player)) continue;
                core.messages().send(online, "notify.tier-up.broadcast",
                        "player", player.getName(), "tier", String.valueOf(tier));
            }
        }

        // The sound plays even when the title is switched off.
        MessageService.play(player, core.settings().tierUpSound());
    }

    public void claimed(Player player, Track track, int tier) {
        if (player == null) return;
        // Track names are parsed and then flattened to plain text, so they go into the message as
        // plain strings.
        core.messages().send(player, "notify.claimed",
                "tier", String.valueOf(tier),
                "track", core.messages().plain(core.messages().parse(track.display())));
    }

    /* ---------------------------------------------------------------- quest */

    public void questProgress(Player player, Quest quest, Objective objective, long current) {
        if (player == null || !core.settings().notifyQuestProgress()) return;

        long goal = objective.goal();
        int steps = core.settings().questProgressSteps();
        // Nothing is sent when steps is 0 or below, or when the goal is too small to split.
        // Example: goal 100 with 4 steps gives each 25, so notices fire at 25, 50 and 75, while
        // 100 itself is excluded by the current >= goal test.
        if (steps <= 0 || goal <= steps) return;

        // Avvisa solo ai multipli del passo, altrimenti si perde il conto.
        long each = Math.max(1, goal / steps);
        // Only an exact multiple triggers a notice, so progress that jumps from 24 to 27 passes 25
        // without one.
        if (current % each != 0 || current >= goal) return;

        Locale locale = core.messages().locale(player);
        core.messages().send(player, "notify.quest-progress",
                "quest", core.messages().plain(core.messages().parse(quest.display())),
                "current", NumberUtil.format(current, locale),
                "goal", NumberUtil.format(goal, locale),
                "bar", NumberUtil.bar(NumberUtil.ratio(current, goal),
                        core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty()));
    }

    public void questComplete(Player player, Quest quest) {
        if (player == null) return;
        // The title depends on a setting; the chat line and the sound are always sent.
        if (core.settings().notifyQuestTitle()) {
            core.messages().title(player,
                    "notify.quest-done.title", "notify.quest-done.subtitle",
                    200L, 1600L, 500L,
                    "quest", core.messages().plain(core.messages().parse(quest.display())));
        }
        core.messages().send(player, "notify.quest-done.chat",
                "quest", core.messages().plain(core.messages().parse(quest.display())),
                "xp", NumberUtil.format(quest.xp(), core.messages().locale(player)));
        MessageService.play(player, core.settings().questDoneSound());
    }

    public void questClaimed(Player player, Quest quest) {
        if (player == null) return;
        core.messages().send(player, "notify.quest-claimed",
                "quest", core.messages().plain(core.messages().parse(quest.display())));
    }

    /* ------------------------------------------------------------ progress */

    public void trackUnlocked(Player player, Track track) {
        if (player == null) return;
        core.messages().send(player, "notify.track-unlocked",
                "track", core.messages().plain(core.messages().parse(track.display())));
        if (core.settings().announceTrackUnlock()) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player)) continue;
                core.messages().send(online, "notify.track-unlocked-broadcast",
                        "player", player.getName(),
                        "track", core.messages().plain(core.messages().parse(track.display())));
            }
        }
    }

    public void seasonComplete(Player player, Season season) {
        if (player == null) return;
        // Unlike tierUp and questComplete, the title here is shown with no setting check, and the
        // broadcast goes through the message service.
        core.messages().title(player,
                "notify.season-complete.title", "notify.season-complete.subtitle",
                400L, 3000L, 800L,
                "season", core.messages().plain(core.messages().parse(season.display())));
        core.messages().broadcast("notify.season-complete.broadcast",
                "player", player.getName(),
                "season", core.messages().plain(core.messages().parse(season.display())));
    }

    public void prestige(Player player, int level) {
        if (player == null) return;
        core.messages().send(player, "notify.prestige", "level", String.valueOf(level));
    }

    /* ------------------------------------------------------------- booster */

    public void boosterStarted(Player player, BoosterService.Booster booster) {
        if (player == null) return;
        // Remaining time is clamped at zero, so a booster that has already ended shows a zero
        // duration instead of a negative one.
        core.messages().send(player, "notify.booster-started",
                "multiplier", NumberUtil.multiplier(booster.multiplier(), core.messages().locale(player)),
                "duration", TimeUtil.compact(Duration.ofMillis(Math.max(0L, booster.millisLeft(System.currentTimeMillis())))));
    }

    /* ----------------------------------------------------------- challenge */

    public void challengeBar(ChallengeService.Live live, ChallengeService.Challenge def) {
        if (!core.settings().challengeBarEnabled()) return;
        // Built once with ten notches and reused for every later challenge.
        if (challengeBar == null) {
            challengeBar = BossBar.bossBar(Component.empty(), 0f, BossBar.Color.PURPLE, BossBar.Overlay.NOTCHED_10);
        }
        updateChallengeBar(live, def);
        // Shown to everyone online right now; players who join later get it through showBarsTo.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showBossBar(challengeBar);
        }
    }

    public void updateChallengeBar(ChallengeService.Live live, ChallengeService.Challenge def) {
        if (challengeBar == null || live == null || def == null) return;
        // Numbers use the JVM default locale rather than each player's, because one shared bar
        // carries a single text. percent truncates, so a ratio of 0.999 shows 99.
        challengeBar.name(core.messages().parse(core.settings().challengeBarFormat(),
                "challenge", core.messages().plain(core.messages().parse(def.display())),
                "progress", NumberUtil.format(live.progress(), Locale.getDefault()),
                "goal", NumberUtil.format(live.goal(), Locale.getDefault()),
                "percent", String.valueOf((int) (live.ratio() * 100)),
                "time", TimeUtil.until(live.endsAt())));
        challengeBar.progress((float) Math.max(0, Math.min(1, live.ratio())));
    }

    public void challengeEnded(ChallengeService.Live live) {
        // Hides the bar but keeps the object, so a later challengeBar call reuses it.
        if (challengeBar == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.hideBossBar(challengeBar);
        }
    }

    /** Aggiorna la barra con la prima challenge in corso, o la nasconde se non ce ne sono. */
    public void tickBars() {
        if (challengeBar == null) return;
        // Only the first element of running() is used, because the return inside the loop ends the
        // method. The bar's text is refreshed but not shown again, and the hide loop runs only
        // when nothing is running.
        for (ChallengeService.Live live : core.challenges().running()) {
            ChallengeService.Challenge def = core.challenges().definition(live.id());
            updateChallengeBar(live, def);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.hideBossBar(challengeBar);
        }
    }

    /** Da chiamare al join, per mostrare una challenge gia' in corso. */
    public void showBarsTo(Player player) {
        // Needs both a bar that has been created and at least one running challenge. It is called
        // from the delayed join task in PlayerListener.
        if (challengeBar != null && player != null && !core.challenges().running().isEmpty()) {
            player.showBossBar(challengeBar);
        }
    }

    public void forget(UUID player) {
        lastActionBar.remove(player);
        pendingXp.remove(player);
        BossBar bar = bars.remove(player);
        // The bar is hidden only if the UUID still resolves to an online player; otherwise it is
        // simply dropped.
        Player online = Bukkit.getPlayer(player);
        if (bar != null && online != null) online.hideBossBar(bar);
    }

    public void summary(Player player) {
        // Sent at join when the joinSummary setting is on, and only while a season is active and
        // the pass is cached.
        if (player == null || !core.seasons().hasActive()) return;
        PlayerPass pass = core.passes().of(player.getUniqueId());
        if (pass == null) return;
        Locale locale = core.messages().locale(player);

        // A negative millisLeft is shown as "-" instead of a duration.
        core.messages().send(player, "notify.summary",
                "season", core.messages().plain(core.messages().parse(core.seasons().active().display())),
                "tier", String.valueOf(pass.tier()),
                "max", String.valueOf(core.seasons().active().maxTier()),
                "pending", String.valueOf(core.passes().pendingCount(player)),
                "quests", String.valueOf(core.quests().claimableCount(player)),
                "left", core.seasons().millisLeft() < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(core.seasons().millisLeft())),
                "xp", NumberUtil.format(pass.xp(), locale));
    }
}
