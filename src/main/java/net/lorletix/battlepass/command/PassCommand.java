/*
 * Routes the pass command's first argument to a menu, a chat reply or a helper method, and
 * supplies tab completions for each argument position. Menus, tier claims, mailbox delivery and
 * the gift confirmation are queued through core.scheduler().entity for the player. Balance,
 * streak, language and text leaderboard replies are sent straight through the command context. The
 * class declares no fields of its own; all state it reads or changes lives behind the core
 * services (passes, wallet, mailbox, gifts, leaderboard, messages). Completions follow the
 * subcommand names that run accepts, with per-action suggestions for the second and third
 * arguments.
 */
package net.lorletix.battlepass.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.command.CommandCtx;
import net.lorletix.battlepass.core.command.ShadowCommand;
import net.lorletix.battlepass.core.gui.ConfirmMenu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.gui.InfoMenu;
import net.lorletix.battlepass.gui.LeaderboardMenu;
import net.lorletix.battlepass.gui.PassMenu;
import net.lorletix.battlepass.gui.QuestMenu;
import net.lorletix.battlepass.gui.RecapMenu;
import net.lorletix.battlepass.gui.ShopMenu;
import net.lorletix.battlepass.leaderboard.LeaderboardService;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.season.GiftService;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The pass entry point: {@code /pass} and its subcommands. */
public final class PassCommand extends ShadowCommand {

    /**
     * Registers under the name battlepass with aliases bp and pass; the base permission set here
     * applies to the whole command, and shop adds its own node inside run.
     */
    public PassCommand(BattlePassCore core) {
        super(core, "battlepass");
        aliases("bp", "pass");
        permission("shadowbattlepass.use");
        description("Apre il battle pass");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The first argument, lowercased, picks the action, and no argument gives the empty
        // string, which opens the main pass menu. Aliases share a case label, so quests and q
        // behave the same, and any unmatched word is echoed back through command.unknown-action.
        String action = ctx.lower(0, "");
        switch (action) {
            case "" -> {
                Player player = ctx.player();
                // The menu is opened inside the scheduler's entity task for this player rather
                // than directly in the command call.
                core.scheduler().entity(player, () -> new PassMenu(core, player).open());
            }
            case "quests", "q" -> {
                Player player = ctx.player();
                core.scheduler().entity(player, () -> new QuestMenu(core, player).open());
            }
            case "shop" -> {
                // The shop needs a second permission beyond the command's base one, and it is
                // checked before anything is scheduled.
                ctx.require("shadowbattlepass.shop");
                Player player = ctx.player();
                core.scheduler().entity(player, () -> new ShopMenu(core, player).open());
            }
            case "info", "season" -> {
                Player player = ctx.player();
                core.scheduler().entity(player, () -> new InfoMenu(core, player).open());
            }
            case "top", "leaderboard" -> top(ctx);
            case "claim" -> claim(ctx);
            case "coins" -> coins(ctx);
            case "mailbox" -> mailbox(ctx);
            case "gift" -> gift(ctx);
            case "recap" -> {
                Player player = ctx.player();
                // The active season is read inside the scheduled task, so the recap shows the
                // season current when the menu actually opens.
                core.scheduler().entity(player, () -> new RecapMenu(core, player, core.seasons().active()).open());
            }
            case "streak" -> streak(ctx);
            case "lang" -> language(ctx);
            case "help", "?" -> ctx.msg("command.help");
            default -> ctx.msg("command.unknown-action", "action", action);
        }
    }

    // ── Leaderboard ──────────────────────────────────────────────────────────

    private void top(CommandCtx ctx) {
        // The board defaults to xp when no second argument is given, and the leaderboard is
        // refreshed before choosing between menu and text output.
        String board = ctx.lower(1, "xp");
        core.leaderboard().refreshIfStale();
        // A player typing just top gets the interactive menu, which ignores board. Console
        // senders, or anyone naming a board such as /pass top xp, get a text listing of at most
        // ten rows instead.
        if (ctx.isPlayer() && !ctx.has(1)) {
            Player player = ctx.player();
            core.scheduler().entity(player, () -> new LeaderboardMenu(core, player).open());
            return;
        }
        List<LeaderboardService.Row> rows = core.leaderboard().top(board, 10);
        // With no rows only the empty message is sent, with no header.
        if (rows.isEmpty()) {
            ctx.msg("leaderboard.empty.message");
            return;
        }
        ctx.msg("leaderboard.header", "board", board);
        for (LeaderboardService.Row row : rows) {
            // Each row's value is formatted for the sender's locale, while place and tier are
            // inserted as plain integers.
            ctx.msg("leaderboard.line",
                    "place", String.valueOf(row.place()), "player", row.name(),
                    "value", NumberUtil.format(row.value(), ctx.locale()),
                    "tier", String.valueOf(row.tier()));
        }
    }

    // ── Claim ────────────────────────────────────────────────────────────────

    private void claim(CommandCtx ctx) {
        Player player = ctx.player();
        // With no second argument, or with all or tutto, every claimable tier goes through
        // claimAll on the player's task.
        String what = ctx.lower(1, "all");
        if (what.equals("all") || what.equals("tutto")) {
            core.scheduler().entity(player, () -> core.passes().claimAll(player, false));
            return;
        }
        // Any other argument must parse to a positive tier; with the -1 fallback, text such as abc
        // fails just like 0 or -3, and the raw argument is echoed in common.invalid-number.
        int tier = ctx.intOr(1, -1);
        if (tier <= 0) {
            throw ctx.fail("common.invalid-number", "value", ctx.str(1, "?"));
        }
        core.scheduler().entity(player, () -> {
            // The reply follows the count from claimTier: 3 sends pass.claimed-many with count 3,
            // while 0 sends pass.nothing-to-claim. It goes through core.messages() because it runs
            // inside the scheduled task, not through ctx.
            int claimed = core.passes().claimTier(player, tier, false);
            core.messages().send(player, claimed > 0 ? "pass.claimed-many" : "pass.nothing-to-claim",
                    "count", String.valueOf(claimed));
        });
    }

    // ── Wallet ───────────────────────────────────────────────────────────────

    private void coins(CommandCtx ctx) {
        Player player = ctx.player();
        // All three wallet figures are looked up by the player's UUID and formatted with the
        // sender's locale.
        ctx.msg("wallet.balance",
                "coins", NumberUtil.format(core.wallet().balance(player.getUniqueId()), ctx.locale()),
                "earned", NumberUtil.format(core.wallet().earned(player.getUniqueId()), ctx.locale()),
                "spent", NumberUtil.format(core.wallet().spent(player.getUniqueId()), ctx.locale()));
    }

    // ── Mailbox ──────────────────────────────────────────────────────────────

    private void mailbox(CommandCtx ctx) {
        Player player = ctx.player();
        // An empty mailbox is answered at once; only a positive pending count schedules delivery
        // on the player's task.
        int pending = core.mailbox().pendingCount(player.getUniqueId());
        if (pending <= 0) {
            ctx.msg("mailbox.empty");
            return;
        }
        core.scheduler().entity(player, () -> core.mailbox().deliver(player));
    }

    // ── Gift ─────────────────────────────────────────────────────────────────

    private void gift(CommandCtx ctx) {
        Player sender = ctx.player();
        Player receiver = ctx.onlinePlayer(1);
        // Gifting needs an active season, because a named track is looked up among that season's
        // tracks.
        Season season = core.seasons().active();
        if (season == null) {
            throw ctx.fail("pass.claim-failed.no-season");
        }
        // A third argument names the track in the active season; without it the gift service's
        // default track is used. A null from either path is reported as gift.unknown-track.
        Track track = ctx.has(2) ? season.track(ctx.str(2)) : core.gifts().defaultTrack();
        if (track == null) {
            throw ctx.fail("gift.unknown-track");
        }
        // Eligibility is checked before any menu opens, and the result constant becomes a key
        // suffix: a constant named SOME_REASON maps to gift.failed.some-reason.
        GiftService.Result check = core.gifts().check(sender, receiver, track);
        if (check != GiftService.Result.OK) {
            ctx.msg("gift.failed." + check.name().toLowerCase(Locale.ROOT).replace('_', '-'), "player", receiver.getName());
            return;
        }
        // The track's display text is parsed and flattened to plain text for the menu title and
        // lore, and the price is formatted in the track's own currency.
        String trackName = core.messages().plain(core.messages().parse(track.display()));
        String price = core.economy().format(core.gifts().price(track), track.currency());
        // Accepting the confirm menu calls give, which returns its own result, so a failure at
        // click time is still reported even after the earlier check passed; on success nothing is
        // sent from here.
        core.scheduler().entity(sender, () -> new ConfirmMenu(
                core, sender,
                core.messages().render(sender, "gift.confirm.title", "player", receiver.getName(), "track", trackName),
                core.messages().renderLines(sender, "gift.confirm.lore",
                        "player", receiver.getName(), "track", trackName, "price", price),
                () -> {
                    GiftService.Result result = core.gifts().give(sender, receiver, track);
                    if (result != GiftService.Result.OK) {
                        core.messages().send(sender, "gift.failed."
                                + result.name().toLowerCase(Locale.ROOT).replace('_', '-'), "player", receiver.getName());
                    }
                },
                null).open());
    }

    // ── Streak ───────────────────────────────────────────────────────────────

    private void streak(CommandCtx ctx) {
        Player player = ctx.player();
        // All three figures read the login streak and are shown as raw integers, without locale
        // formatting.
        ctx.msg("streak.status",
                "days", String.valueOf(core.streaks().current(player.getUniqueId(), "login")),
                "best", String.valueOf(core.streaks().best(player.getUniqueId(), "login")),
                "total", String.valueOf(core.streaks().total(player.getUniqueId(), "login")));
    }

    // ── Language ─────────────────────────────────────────────────────────────

    private void language(CommandCtx ctx) {
        Player player = ctx.player();
        // With no tag, the available language tags are listed comma-separated; auto, matched
        // case-insensitively, clears the forced language by passing null.
        String tag = ctx.str(1);
        if (tag == null) {
            ctx.msg("command.language-list", "languages", String.join(", ", core.messages().languageTags()));
            return;
        }
        if (tag.equalsIgnoreCase("auto")) {
            core.messages().force(player.getUniqueId(), null);
            ctx.msg("command.language-auto");
            return;
        }
        // Any other tag must be one of languageTags, or the unknown message lists the valid ones
        // and nothing is forced.
        if (!core.messages().languageTags().contains(tag)) {
            ctx.msg("command.language-unknown", "language", tag,
                    "languages", String.join(", ", core.messages().languageTags()));
            return;
        }
        core.messages().force(player.getUniqueId(), tag);
        ctx.msg("command.language-set", "language", tag);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            // First-argument suggestions cover the main subcommand names but leave out aliases
            // such as q, season, leaderboard and ?.
            return List.of("quests", "shop", "info", "top", "claim", "coins", "mailbox", "gift", "streak", "recap", "lang", "help");
        }
        String action = ctx.lower(0, "");
        if (index == 1) {
            switch (action) {
                case "top" -> {
                    return core.leaderboard().boards();
                }
                case "claim" -> {
                    // Claim suggestions start with all; for a player they add the current tier and
                    // up to five tiers below it, never lower than 1. At tier 8 that gives 3
                    // through 8, at tier 2 just 1 and 2, and at tier 0 no numbers.
                    List<String> tiers = new ArrayList<>(List.of("all"));
                    if (ctx.isPlayer()) {
                        PlayerPass pass = core.passes().of(ctx.player().getUniqueId());
                        for (int tier = Math.max(1, pass.tier() - 5); tier <= pass.tier(); tier++) {
                            tiers.add(String.valueOf(tier));
                        }
                    }
                    return tiers;
                }
                case "lang" -> {
                    List<String> languages = new ArrayList<>(core.messages().languageTags());
                    // auto is appended because language accepts it as the reset option.
                    languages.add("auto");
                    return languages;
                }
                case "gift" -> {
                    List<String> names = new ArrayList<>();
                    // Every online player's name is offered, the sender's included.
                    for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                    return names;
                }
                default -> {
                    return List.of();
                }
            }
        }
        if (index == 2 && action.equals("gift")) {
            Season season = core.seasons().active();
            if (season == null) return List.of();
            List<String> tracks = new ArrayList<>();
            // Only tracks that are not free and are purchasable are suggested, in the season's
            // track order.
            for (Track track : season.orderedTracks()) {
                if (!track.free() && track.purchasable()) tracks.add(track.id());
            }
            return tracks;
        }
        return List.of();
    }
}
