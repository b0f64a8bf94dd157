/*
 * Handles the battle pass admin command. The first argument picks a subcommand, and each handler
 * reads later arguments by position from the command context, calls a core service, and replies
 * with message keys plus placeholder pairs. A failure is thrown from ctx.fail, which ends the
 * handler before any success message. XP, tier, coin, booster and reward changes pass a source tag
 * of "admin:" plus the sender's name. Season creation and template application rebuild plugin
 * state through the plugin's reload, and tab completion follows the same argument positions so its
 * suggestions match what each handler reads.
 */
package net.lorletix.battlepass.command;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.command.CommandCtx;
import net.lorletix.battlepass.core.command.ShadowCommand;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.ItemWriter;
import net.lorletix.battlepass.core.util.Items;
import net.lorletix.battlepass.gui.admin.AdminMenu;
import net.lorletix.battlepass.license.License;
import net.lorletix.battlepass.license.LicenseKey;
import net.lorletix.battlepass.license.LicenseService;
import net.lorletix.battlepass.license.Limits;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestPool;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.SeasonWriter;
import net.lorletix.battlepass.season.TemplateService;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;
import net.lorletix.battlepass.voucher.Voucher;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered under one command name with two aliases and the base admin permission; the license
 * subcommand also checks its own, narrower permission.
 */
public final class AdminCommand extends ShadowCommand {

    /**
     * Kept next to core because reloads and the admin menu need the plugin object itself.
     */
    private final ShadowBattlePassPlugin plugin;

    /**
     * Passes the main command name to the superclass, then sets the aliases, required permission
     * and help description on it.
     */
    public AdminCommand(BattlePassCore core, ShadowBattlePassPlugin plugin) {
        super(core, "battlepassadmin");
        aliases("bpa", "bpadmin");
        permission("shadowbattlepass.admin");
        description("Battle pass administration");
        this.plugin = plugin;
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument falls back to the empty string, which hits the menu case, so
        // the bare command opens the admin GUI; any unknown word prints the usage message.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "", "gui", "menu" -> {
                Player player = ctx.player();
                // The menu is built and opened inside a task scheduled for that player's entity,
                // not directly during the command call.
                core.scheduler().entity(player, () -> new AdminMenu(core, player, plugin).open());
            }
            case "reload" -> reload(ctx);
            case "info", "status" -> info(ctx);
            case "xp" -> xp(ctx);
            case "setxp" -> setXp(ctx);
            case "tier", "tiers" -> tiers(ctx);
            case "settier" -> setTier(ctx);
            case "coins" -> coins(ctx);
            case "track" -> track(ctx);
            case "season" -> season(ctx);
            case "template", "templates" -> template(ctx);
            case "booster" -> booster(ctx);
            case "challenge" -> challenge(ctx);
            case "quest" -> quest(ctx);
            case "reset" -> reset(ctx);
            case "give" -> give(ctx);
            case "voucher" -> voucher(ctx);
            case "sync" -> sync(ctx);
            case "hologram" -> hologram(ctx);
            case "recap" -> recap(ctx);
            case "mob", "mobs" -> mob(ctx);
            case "item" -> item(ctx);
            case "license" -> license(ctx);
            default -> ctx.msg("admin.command.usage");
        }
    }

    private void reload(CommandCtx ctx) {
        // Wall-clock time is taken around the whole reload, so the reported millis cover every
        // service it reloads.
        long started = System.currentTimeMillis();
        plugin.reloadEverything();
        ctx.msg("admin.reload.done",
                "millis", String.valueOf(System.currentTimeMillis() - started),
                "problems", String.valueOf(core.configs().problems().size()));
        // Each config problem left after the reload is printed under the summary, one indented
        // line per entry.
        for (String problem : core.configs().problems()) ctx.raw("<gray>  - <yellow><problem>", "problem", problem);
    }

    private void info(CommandCtx ctx) {
        // The active season may be null; every placeholder taken from it then falls back to "-" or
        // "0".
        Season season = core.seasons().active();
        ctx.msg("admin.info.header", "version", core.version());
        ctx.msg("admin.info.storage", "storage", core.database().description());
        // A negative millisLeft shows as "-"; otherwise the value is wrapped in a Duration and
        // formatted by TimeUtil.compact.
        ctx.msg("admin.info.season",
                "season", season == null ? "-" : season.id(),
                "tiers", season == null ? "0" : String.valueOf(season.maxTier()),
                "left", core.seasons().millisLeft() < 0 ? "-"
                        : TimeUtil.compact(Duration.ofMillis(core.seasons().millisLeft())));
        ctx.msg("admin.info.content",
                "quests", String.valueOf(core.quests().questCount()),
                "pools", String.valueOf(core.quests().pools().size()),
                "challenges", String.valueOf(core.challenges().all().size()),
                "shop", String.valueOf(core.shop().size()));
        ctx.msg("admin.info.integrations",
                "economy", core.economy().status(),
                "permissions", core.permissions().status(),
                "regions", core.regions().status(),
                "skyblock", core.skyblock().status(),
                "crates", core.crates().status(),
                "papi", core.placeholders().status(),
                "items", core.items().status());
        ctx.msg("admin.info.runtime",
                "startup", String.valueOf(core.startupMillis()),
                "errors", String.valueOf(core.errors().count()),
                "cached", String.valueOf(core.passes().cached()),
                "participants", String.valueOf(core.leaderboard().participants()));

        // Only suite entries mapped to true are printed; the rest produce no line.
        for (Map.Entry<String, Boolean> suite : core.suite().installed().entrySet())
            if (suite.getValue()) ctx.msg("admin.info.suite", "plugin", suite.getKey());
    }

    private void xp(CommandCtx ctx) {
        // The target can be any known player, online or not, since only the UUID is used; the
        // amount is added and echoed, formatted in the sender's locale.
        OfflinePlayer target = ctx.anyPlayer(1);
        long amount = ctx.amount(2);
        core.passes().addXp(target.getUniqueId(), amount, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.xp-given",
                "player", target.getName(), "amount", NumberUtil.format(amount, ctx.locale()));
    }

    private void setXp(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        long amount = ctx.amount(2);
        // Unlike addXp, this replaces the player's stored XP with the given amount.
        core.passes().setXp(target.getUniqueId(), amount, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.xp-set",
                "player", target.getName(), "amount", NumberUtil.format(amount, ctx.locale()));
    }

    private void tiers(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        // The tier count falls back to 1 when argument 2 is absent or not a number.
        int amount = ctx.intOr(2, 1);
        core.passes().addTiers(target.getUniqueId(), amount, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.tiers-given", "player", target.getName(), "amount", String.valueOf(amount));
    }

    private void setTier(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        int tier = ctx.intOr(2, 0);
        Season season = core.seasons().active();
        if (season == null) throw ctx.fail("admin.no-season");
        // The requested tier is clamped into 1..maxTier only for the lookup: with maxTier 100,
        // tier 150 reads tier 100, and tier -3 reads tier 1.
        Tier targetTier = season.tier(Math.max(1, Math.min(season.maxTier(), tier)));
        // Zero or below sets XP to 0 whatever the clamped lookup found, and a missing tier also
        // gives 0; otherwise the player gets exactly that tier's cumulative XP. The confirmation
        // echoes the number as typed, not the clamped one.
        long xp = tier <= 0 ? 0 : targetTier == null ? 0 : targetTier.xpTotal();
        core.passes().setXp(target.getUniqueId(), xp, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.tier-set", "player", target.getName(), "tier", String.valueOf(tier));
    }

    private void coins(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        long amount = ctx.amount(2);
        // The sign picks the wallet call: 500 adds 500, while -50 takes 50 because take receives
        // the negated amount. The message still shows the signed value.
        if (amount >= 0) core.wallet().add(target.getUniqueId(), amount, "admin:" + ctx.sender().getName());
        else core.wallet().take(target.getUniqueId(), -amount, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.coins-given",
                "player", target.getName(), "amount", NumberUtil.format(amount, ctx.locale()));
    }

    private void track(CommandCtx ctx) {
        String action = ctx.lower(1, "");
        // The player must be online because unlockTrack takes a Player. Player and track id are
        // resolved before the action is checked, so even a wrong action needs both.
        Player target = ctx.onlinePlayer(2);
        String trackId = ctx.str(3);
        if (trackId == null) throw ctx.fail("admin.command.usage");
        switch (action) {
            case "give", "add" -> {
                // unlockTrack is called with true, and the count it returns is shown to the
                // sender.
                int added = core.passes().unlockTrack(target, trackId, true);
                ctx.msg("admin.player.track-given",
                        "player", target.getName(), "track", trackId, "count", String.valueOf(added));
            }
            case "take", "remove" -> {
                // Locking needs only the UUID, unlike unlocking.
                core.passes().lockTrack(target.getUniqueId(), trackId);
                ctx.msg("admin.player.track-removed", "player", target.getName(), "track", trackId);
            }
            default -> ctx.msg("admin.command.usage");
        }
    }

    private void season(CommandCtx ctx) {
        // With no action given, the seasons are listed.
        String action = ctx.lower(1, "list");
        switch (action) {
            case "list" -> {
                ctx.msg("admin.season.list-header", "count", String.valueOf(core.seasons().all().size()));
                for (Season season : core.seasons().all()) {
                    // The active mark compares by reference against the object active() returns,
                    // so only that exact instance gets the asterisk.
                    ctx.msg("admin.season.list-line",
                            "id", season.id(), "tiers", String.valueOf(season.maxTier()),
                            "active", season == core.seasons().active() ? "*" : "",
                            "file", season.fileId());
                }
            }
            case "start" -> {
                String id = ctx.str(2);
                // No id and a false return from start both give the unknown-season failure; the
                // sender is passed as a player when it is one, otherwise null.
                if (id == null || !core.seasons().start(id, ctx.playerOrNull()))
                    throw ctx.fail("admin.season.unknown", "season", String.valueOf(id));
                ctx.msg("admin.season.started", "season", id);
            }
            case "end", "stop" -> {
                Season season = core.seasons().active();
                if (season == null) throw ctx.fail("admin.no-season");
                core.seasons().end(season);
                ctx.msg("admin.season.ended", "season", season.id());
            }
            case "reset" -> {
                // Without an id the active season's id is used; the number of rows reset is
                // reported back.
                String id = ctx.str(2, core.seasons().activeId());
                int rows = core.seasons().reset(id);
                ctx.msg("admin.season.reset", "season", id, "rows", String.valueOf(rows));
            }
            case "auto" -> {
                // clearForced drops any forced season, and the sender is told automatic selection
                // is back.
                core.seasons().clearForced();
                ctx.msg("admin.season.auto-restored");
            }
            case "create", "new" -> {
                // The raw id is sanitised first and must then pass validId; the failure message
                // echoes the unsanitised input.
                String id = SeasonWriter.sanitise(ctx.str(2));
                if (id == null || !SeasonWriter.validId(id)) throw ctx.fail("admin.season.bad-id", "id", String.valueOf(ctx.str(2)));

                // Tiers are clamped to 5..500 with a default of 100, and days to 1..365 with a
                // default of 90; for example 1000 tiers becomes 500 and 0 days becomes 1.
                int tiers = Math.max(5, Math.min(500, ctx.intOr(3, 100)));
                int days = Math.max(1, Math.min(365, ctx.intOr(4, 90)));

                File made = core.seasonWriter().create(id, tiers, days);
                // A null file from create is reported as the id already existing.
                if (made == null) throw ctx.fail("admin.season.exists", "id", id);

                // Pick up the new file straight away.
                plugin.reloadEverything();

                // The reported path is built from the id, not read from the returned File.
                ctx.msg("admin.season.created", "id", id,
                        "tiers", String.valueOf(tiers), "days", String.valueOf(days),
                        "file", "seasons/" + id + ".yml");
            }
            default -> ctx.msg("admin.command.usage");
        }
    }
    
    private void template(CommandCtx ctx) {
        String action = ctx.lower(1, "list");
        TemplateService service = core.templates();

        switch (action) {
            case "list" -> {
                ctx.msg("admin.template.list-header", "count", String.valueOf(service.size()));
                for (TemplateService.Template template : service.all()) {
                    ctx.msg("admin.template.list-line",
                            "id", template.id(), "name", template.display(),
                            "flavour", template.flavour(), "tiers", String.valueOf(template.tiers()),
                            "days", String.valueOf(template.days()),
                            "quests", String.valueOf(template.quests()));
                }
                ctx.msg("admin.template.list-footer");
            }
            case "info" -> {
                // An unknown or missing id fails, and the raw argument is echoed back.
                TemplateService.Template template = service.get(ctx.str(2));
                if (template == null) throw ctx.fail("admin.template.unknown", "id", String.valueOf(ctx.str(2)));

                ctx.msg("admin.template.info-header", "name", template.display(), "id", template.id());
                for (String line : template.description())
                    ctx.raw("<gray>  <line>", "line", line);

                ctx.msg("admin.template.info-numbers",
                        "tiers", String.valueOf(template.tiers()),
                        "days", String.valueOf(template.days()),
                        "quests", String.valueOf(template.quests()));

                ctx.msg("admin.template.info-files");
                // Only the map's values, the file names, are listed; the keys are not shown.
                for (String file : template.files().values())
                    ctx.raw("<gray>  - <white><file>", "file", file);

                // Names returned by existing are only counted in the clash warning, not listed.
                List<String> clash = service.existing(template.id());
                if (!clash.isEmpty()) ctx.msg("admin.template.info-clash", "count", String.valueOf(clash.size()));

                ctx.msg("admin.template.info-apply", "id", template.id());
            }
            case "apply" -> {
                String id = ctx.str(2);
                TemplateService.Template template = service.get(id);
                if (template == null) throw ctx.fail("admin.template.unknown", "id", String.valueOf(id));

                // The template is looked up before the license gate, so an unknown id fails first;
                // when require returns false the handler returns without applying anything.
                if (!core.licenses().require(ctx.sender(), "license.feature.templates")) return;

                TemplateService.Result result = service.apply(template.id());
                // A result that is not ok fails as having nothing to do.
                if (!result.ok()) throw ctx.fail("admin.template.nothing-to-do", "id", template.id());

                // Pick the new files up right away.
                plugin.reloadEverything();

                ctx.msg("admin.template.applied",
                        "name", template.display(),
                        "written", String.valueOf(result.written().size()));
                // Written files are listed with a plus; skipped ones are listed with a note that
                // they were left unchanged.
                for (String file : result.written()) ctx.raw("<green>  + <white><file>", "file", file);
                for (String file : result.skipped())
                    ctx.raw("<yellow>  - <white><file> <gray>(already there, left as it was)", "file", file);

                // The next-step hint appears only when the result names a season id.
                if (result.seasonId() != null)
                    ctx.msg("admin.template.next-step", "season", result.seasonId());
            }
            default -> ctx.msg("admin.template.usage");
        }
    }

    private void booster(CommandCtx ctx) {
        // All arguments are optional: target defaults to global, multiplier to 1.5 and duration to
        // 1h.
        String target = ctx.str(1, "global");
        double multiplier = parseDouble(ctx.str(2, "1.5"), 1.5);
        Duration duration = TimeUtil.parse(ctx.str(3, "1h"));
        // A null from TimeUtil.parse falls back to 3,600,000 ms, which is one hour.
        long millis = duration == null ? 3_600_000L : duration.toMillis();

        // "global" or "server", in any case, gives a server-wide booster; any other word is
        // resolved as an online player from that same argument.
        if (target.equalsIgnoreCase("global") || target.equalsIgnoreCase("server")) {
            core.boosters().giveGlobal(multiplier, millis, "admin:" + ctx.sender().getName());
            ctx.msg("admin.booster.global", "multiplier", String.valueOf(multiplier),
                    "duration", TimeUtil.compact(Duration.ofMillis(millis)));
            return;
        }
        Player player = ctx.onlinePlayer(1);
        core.boosters().give(player.getUniqueId(), multiplier, millis, "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.booster-given",
                "player", player.getName(), "multiplier", String.valueOf(multiplier));
    }

    private void challenge(CommandCtx ctx) {
        // Any action other than start or stop, including the default list, prints every challenge.
        String action = ctx.lower(1, "list");
        String id = ctx.str(2);
        switch (action) {
            case "start" -> {
                // A missing id or a false return from start both fail with the unknown-challenge
                // message.
                if (id == null || !core.challenges().start(id))
                    throw ctx.fail("admin.challenges.unknown", "challenge", String.valueOf(id));
                ctx.msg("admin.challenges.started", "challenge", id);
            }
            case "stop" -> {
                if (id == null || !core.challenges().stop(id))
                    throw ctx.fail("admin.challenges.not-running", "challenge", String.valueOf(id));
                ctx.msg("admin.challenges.stopped", "challenge", id);
            }
            default -> {
                ctx.msg("admin.challenges.list-header", "count", String.valueOf(core.challenges().all().size()));
                for (ChallengeService.Challenge challenge : core.challenges().all().values()) {
                    ChallengeService.Live live = core.challenges().liveOf(challenge.id());
                    // A challenge is marked as running only when it has a live entry whose running
                    // flag is set; progress shows 0 when there is no live entry.
                    ctx.msg("admin.challenges.list-line",
                            "id", challenge.id(), "goal", NumberUtil.format(challenge.goal(), ctx.locale()),
                            "state", live != null && live.running() ? "*" : "",
                            "progress", live == null ? "0" : NumberUtil.format(live.progress(), ctx.locale()));
                }
            }
        }
    }

    private void quest(CommandCtx ctx) {
        String action = ctx.lower(1, "");
        switch (action) {
            case "complete" -> {
                Player target = ctx.onlinePlayer(2);
                String id = ctx.str(3);
                // An unknown or missing id fails before any progress is applied. Each objective
                // then gets progress equal to its goal, with a predicate that matches only that
                // exact objective object, so other objectives of the same type are not advanced by
                // it.
                Quest quest = core.quests().quest(id);
                if (quest == null) throw ctx.fail("admin.quests.unknown", "quest", String.valueOf(id));
                // Push each objective to its goal.
                for (Objective objective : quest.objectives())
                    core.quests().progress(target, objective.type(), objective.goal(), entry -> entry == objective);
                ctx.msg("admin.quests.forced", "quest", id);
            }
            case "reset" -> {
                Player target = ctx.onlinePlayer(2);
                // Clears quest progress for that player's UUID.
                core.quests().reset(target.getUniqueId());
                ctx.msg("admin.quests.reset", "player", target.getName());
            }
            case "cycle" -> {
                String pool = ctx.str(2);
                if (pool == null) throw ctx.fail("admin.command.usage");
                // The pool name is passed straight to resetCycle, with no check here against the
                // known pools.
                core.quests().resetCycle(pool);
                ctx.msg("admin.quests.cycle-reset", "pool", pool);
            }
            default -> ctx.msg("admin.command.usage");
        }
    }

    private void reset(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        // A full reset clears pass data first and then quest data for the same UUID; offline
        // players are accepted.
        core.passes().reset(target.getUniqueId());
        core.quests().reset(target.getUniqueId());
        ctx.msg("admin.player.reset-done", "player", target.getName());
    }

    private void give(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(1);
        // Everything from argument 2 on is read as one reward line, so spaces inside it are kept.
        String line = ctx.rest(2);
        if (line.isBlank()) throw ctx.fail("admin.command.usage");
        // The line is parsed with the "command" context; null means it could not be parsed, and
        // the line is echoed in the failure.
        Reward reward = Reward.parse(core, line, "command");
        if (reward == null) throw ctx.fail("admin.editor.bad-line", "line", line);
        core.rewards().grant(target, List.of(reward), "admin:" + ctx.sender().getName());
        ctx.msg("admin.player.reward-given", "player", target.getName(), "reward", line);
    }

    private void voucher(CommandCtx ctx) {
        String action = ctx.lower(1, "list");
        switch (action) {
            case "give" -> {
                Player target = ctx.onlinePlayer(2);
                String id = ctx.str(3);
                Voucher voucher = core.vouchers().get(id);
                if (voucher == null) throw ctx.fail("admin.voucher.unknown", "voucher", String.valueOf(id));
                // The amount falls back to 1, and the voucher item is created for the active
                // season's id.
                int amount = ctx.intOr(4, 1);
                ItemStack item = core.vouchers().create(voucher, amount, core.seasons().activeId());
                // Items.give returns the stacks it did not place; those are stored in the player's
                // mailbox under a voucher-tagged source.
                List<ItemStack> dropped = Items.give(target, item);
                if (!dropped.isEmpty())
                    core.mailbox().store(target.getUniqueId(), dropped, "voucher:" + voucher.id());
                ctx.msg("admin.voucher.given", "player", target.getName(),
                        "voucher", voucher.id(), "amount", String.valueOf(amount));
            }
            default -> {
                ctx.msg("admin.voucher.list-header", "count", String.valueOf(core.vouchers().size()));
                // A voucher with no unlock track shows "-" in the list.
                for (Voucher voucher : core.vouchers().all())
                    ctx.msg("admin.voucher.list-line",
                            "id", voucher.id(),
                            "track", voucher.unlockTrack() == null ? "-" : voucher.unlockTrack(),
                            "rewards", String.valueOf(voucher.rewards().size()));
            }
        }
    }

    private void sync(CommandCtx ctx) {
        // Status is always printed first; the poll interval goes from ms to whole seconds by
        // integer division, so 2500 becomes 2.
        ctx.msg("admin.sync.status",
                "state", core.sync().enabled() ? "on" : "off",
                "detail", core.sync().status(),
                "poll", String.valueOf(core.sync().pollMillis() / 1000));
        // Only the literal word push publishes a reload message through sync.
        if (ctx.lower(1, "").equals("push")) {
            core.sync().publish("reload", "manual");
            ctx.msg("admin.sync.pushed");
        }
    }
    
    
    private void hologram(CommandCtx ctx) {
        // When holograms are not available, present() decides which of the two failure messages is
        // shown.
        if (!core.holograms().available()) {
            throw ctx.fail(core.holograms().present() ? "admin.hologram.no-provider" : "admin.hologram.unavailable");
        }
        String action = ctx.lower(1, "list");
        // The board id defaults to "xp" and is lower-cased like the action.
        String board = ctx.lower(2, "xp");

        switch (action) {
            case "place", "set" -> {
                Player player = ctx.player();
                // Placing accepts only boards the leaderboard knows; the failure lists the valid
                // ones.
                if (!core.leaderboard().boards().contains(board))
                    throw ctx.fail("admin.hologram.unknown-board", "board", board,
                            "boards", String.join(", ", core.leaderboard().boards()));

                // The hologram goes at the player's current location; a false return from place
                // fails the command.
                if (!core.holograms().place(board, player.getLocation()))
                    throw ctx.fail("admin.hologram.failed");
                ctx.msg("admin.hologram.placed", "board", board);
            }
            case "remove" -> {
                // Removal does not check the board name before calling remove.
                core.holograms().remove(board);
                ctx.msg("admin.hologram.removed", "board", board);
            }
            default -> {
                ctx.msg("admin.hologram.list-header", "count", String.valueOf(core.holograms().boards().size()));
                for (Map.Entry<String, Location> entry : core.holograms().boards().entrySet()) {
                    Location where = entry.getValue();
                    // Coordinates are cast to int, which truncates toward zero, so -3.7 shows as
                    // -3; a location with no world shows "?".
                    ctx.msg("admin.hologram.list-line",
                            "board", entry.getKey(),
                            "world", where.getWorld() == null ? "?" : where.getWorld().getName(),
                            "x", String.valueOf((int) where.getX()),
                            "y", String.valueOf((int) where.getY()),
                            "z", String.valueOf((int) where.getZ()));
                }
            }
        }
    }
    
    
    private void mob(CommandCtx ctx) {
        Player player = ctx.player();

        // Prefer what the player is actually looking at, then fall back to the
        // nearest living non-player entity nearby.
        Entity target = player.getTargetEntity(30);

        // The fallback scans an 8-block box around the player, keeps only living non-player
        // entities, and compares squared distances so no square root is needed. An entity found by
        // the look-at step is used as it is, without that filter.
        if (target == null) {
            double nearest = Double.MAX_VALUE;
            for (Entity candidate : player.getNearbyEntities(8, 8, 8)) {
                if (!(candidate instanceof LivingEntity) || candidate instanceof Player) continue;
                double distance = candidate.getLocation().distanceSquared(player.getLocation());
                if (distance < nearest) { nearest = distance; target = candidate; }
            }
        }

        if (target == null) throw ctx.fail("admin.mob.none");

        // An empty id set means the entity is reported as vanilla and nothing more is printed.
        Set<String> ids = core.mobs().idsOf(target);

        ctx.msg("admin.mob.header", "type", target.getType().name(), "name", target.getName());

        if (ids.isEmpty()) {
            ctx.msg("admin.mob.vanilla", "type", target.getType().name());
            return;
        }

        ctx.msg("admin.mob.ids", "count", String.valueOf(ids.size()));
        for (String id : ids) ctx.raw("<gray>  - <white><id>", "id", id);

        if (core.mobs().isCustomBoss(target)) ctx.msg("admin.mob.boss");

        // The set is known to be non-empty here, so its first id in iteration order is used for
        // the example line.
        ctx.msg("admin.mob.example", "id", ids.iterator().next());
    }
    
    // ---- item id -----------------------------------------------------------
    //
    // Inspects the item in hand and prints its custom id, if any, plus the
    // long form ItemWriter produces for it.

    private void item(CommandCtx ctx) {
        // Needs a player sender; an empty main hand fails before anything is printed.
        Player player = ctx.player();
        ItemStack held = player.getInventory().getItemInMainHand();

        if (held.getType().isAir()) throw ctx.fail("admin.item.empty");

        // identify may return null, and the output then treats the item as vanilla.
        String id = core.items().identify(held);

        ctx.msg("admin.item.header",
                "material", held.getType().name(),
                "amount", String.valueOf(held.getAmount()));

        if (id != null) {
            ctx.msg("admin.item.custom", "id", id);
            // The ready-to-paste line adds the stack size only above one: 16 items with id gem
            // give "item: gem 16", while a single one gives "item: gem".
            ctx.raw("<gray>  <white>- \"item: <id><count>\"",
                    "id", id, "count", held.getAmount() > 1 ? " " + held.getAmount() : "");
        } else {
            ctx.msg("admin.item.vanilla");
        }

        ctx.msg("admin.item.long-form");
        // The map from ItemWriter.describe, built with the custom id when one is known, is
        // flattened into indented lines by yaml and printed one per line.
        for (String line : yaml(ItemWriter.describe(held, id)))
            ctx.raw("<dark_gray>  <line>", "line", line);

        // The individual bits that can be filtered on.
        ItemMeta meta = held.getItemMeta();
        // Stays null when there is no meta, no custom model data, or reading it throws; the catch
        // covers any Throwable.
        Integer model = null;
        try {
            if (meta != null && meta.hasCustomModelData()) model = meta.getCustomModelData();
        } catch (Throwable ignored) {
            // Model data unavailable; leave it out.
        }

        // The filter section appears only when there is model data or a display name; the name is
        // printed as plain text through the message service.
        if (model != null || (meta != null && meta.hasDisplayName())) {
            ctx.msg("admin.item.filter");
            if (model != null) ctx.raw("<dark_gray>  <white>model-data: <v>", "v", String.valueOf(model));
            if (meta != null && meta.hasDisplayName())
                ctx.raw("<dark_gray>  <white>item-name: \"<v>\"", "v", core.messages().plain(meta.displayName()));
        }
    }

    /** Renders a nested map as indented "key: value" lines. */
    private static List<String> yaml(Map<String, Object> map) {
        // Starts the recursion with no indent and collects every line into one list.
        List<String> lines = new ArrayList<>();
        yaml(map, "", lines);
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static void yaml(Map<String, Object> map, String indent, List<String> out) {
        // Entries follow the map's own iteration order. A nested map adds a header line and
        // recurses two spaces deeper, a list prints each row quoted under its key, and anything
        // else becomes "key: value". For example {a={b=1}, c=[x, y]} gives a:, "  b: 1", c:, "  -
        // \"x\"" and "  - \"y\"".
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                out.add(indent + entry.getKey() + ":");
                yaml((Map<String, Object>) nested, indent + "  ", out);
            } else if (value instanceof List<?> list) {
                out.add(indent + entry.getKey() + ":");
                for (Object row : list) out.add(indent + "  - \"" + row + "\"");
            } else {
                out.add(indent + entry.getKey() + ": " + value);
            }
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            // Commas become dots, so "1,5" parses as 1.5; any failure, including a null raw
            // string, returns the fallback.
            return Double.parseDouble(raw.replace(',', '.'));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void recap(CommandCtx ctx) {
        OfflinePlayer target = ctx.anyPlayer(1);
        // The recap is built for the target's UUID against the active season, which may be null,
        // and printed raw as JSON.
        String json = core.recap().toJson(core.recap().build(target.getUniqueId(), core.seasons().active()));
        ctx.raw("<gray><json>", "json", json);
    }
    
    private void license(CommandCtx ctx) {
        // License actions need this node as well as the base admin permission.
        if (!ctx.sender().hasPermission("shadowbattlepass.admin.license")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbattlepass.admin.license");
        }

        String action = ctx.lower(1, "info");

        LicenseService service = core.licenses();

        switch (action) {
            case "activate", "set" -> {
                String key = ctx.rest(2);
                // The key is everything from argument 2 on, trimmed before activation.
                if (key == null || key.isBlank()) throw ctx.fail("license.command.usage");

                LicenseKey.Result result = service.activate(key.trim());
                // Each listed failure status maps to its own reason key; any other status falls
                // through to the forged reason.
                if (!result.ok()) throw ctx.fail(switch (result.status()) {
                    case MISSING -> "license.reason.free";
                    case MALFORMED -> "license.reason.malformed";
                    case TAMPERED -> "license.reason.tampered";
                    case UNSUPPORTED -> "license.reason.unsupported";
                    default -> "license.reason.forged";
                });

                License found = result.license();
                // The owner is shown when set; a blank owner falls back to the buyer.
                ctx.msg("license.command.accepted", "who", found.owner().isBlank() ? found.buyer() : found.owner());
                ctx.msg("license.command.restart");
            }
            // claim receives argument 2, which may be null.
            case "claim" -> service.claim(ctx.sender(), ctx.str(2));
            case "refresh" -> {
                // Reloads the license state, then prints its new description.
                service.reload();
                ctx.msg("license.command.state", "state", service.describe());
            }
            default -> {
                ctx.msg("license.command.header");
                ctx.msg("license.command.state", "state", service.describe());
                // Each limit is passed through Limits.describe for display.
                ctx.msg("license.command.limits",
                        "players", Limits.describe(service.limits().maxOnlinePlayers()),
                        "tiers", Limits.describe(service.limits().maxTiers()),
                        "tracks", Limits.describe(service.limits().maxTracks()),
                        "pools", Limits.describe(service.limits().maxPools()));

                License found = service.license();
                // Details print only when a license is present, with the stored key masked by
                // LicenseKey.mask.
                if (found != null) ctx.msg("license.command.detail",
                        "id", found.id(), "platform", String.valueOf(found.platform()),
                        "key", LicenseKey.mask(service.key()));

                ctx.msg("license.command.fingerprint", "fingerprint", service.fingerprint());
                // Ends with whatever message key the service gives as its current reason.
                ctx.msg(service.reasonKey());
            }
        }
    }

    /**
     * Suggestions depend on the argument index: index 0 is the subcommand, and later indexes
     * follow the positions each handler reads.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Only one name per subcommand is suggested; aliases such as menu, status or mobs are
        // accepted by run but not offered here.
        if (arg == 0) return List.of("gui", "reload", "info", "xp", "setxp", "tier", "settier", "coins",
                "track", "season", "booster", "challenge", "quest", "voucher", "sync",
                "hologram", "template", "mob", "item", "license", "reset", "give", "recap");
        String sub = ctx.lower(0, "");
        // At index 1, subcommands with actions suggest their action words, booster suggests global
        // plus online names, and every other subcommand, such as xp or reset, suggests online
        // players because its player sits at index 1.
        if (arg == 1) return switch (sub) {
            case "season" -> List.of("list", "start", "end", "reset", "auto", "create");
            case "template" -> List.of("list", "info", "apply");
            case "license" -> List.of("info", "activate", "claim", "refresh");
            case "hologram" -> List.of("list", "place", "remove");
            case "challenge" -> List.of("list", "start", "stop");
            case "quest" -> List.of("complete", "reset", "cycle");
            case "voucher" -> List.of("list", "give");
            case "sync" -> List.of("status", "push");
            case "track" -> List.of("give", "take");
            case "booster" -> { List<String> both = new ArrayList<>(List.of("global")); both.addAll(onlineNames()); yield both; }
            default -> onlineNames();
        };
        // At index 2, track, quest and voucher suggest players because their player comes after
        // the action; the number lists are examples only, not limits.
        if (arg == 2) return switch (sub) {
            case "season" -> core.seasons().ids();
            case "template" -> core.templates().ids();
            case "hologram" -> core.leaderboard().boards();
            case "challenge" -> new ArrayList<>(core.challenges().all().keySet());
            case "track", "quest", "voucher" -> onlineNames();
            case "xp", "setxp", "coins" -> List.of("100", "1000", "10000");
            case "tier", "settier" -> List.of("1", "5", "10", "50");
            case "booster" -> List.of("1.5", "2", "3");
            default -> List.of();
        };
        // Index 3 covers the track id, quest id, voucher id and booster duration; any later index
        // gets no suggestions.
        if (arg == 3) return switch (sub) {
            case "track" -> trackIds();
            case "quest" -> questIds();
            case "voucher" -> core.vouchers().ids();
            case "booster" -> List.of("30m", "1h", "6h", "1d");
            default -> List.of();
        };
        return List.of();
    }

    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }

    private List<String> trackIds() {
        // With no active season there are no track ids to suggest.
        Season season = core.seasons().active();
        if (season == null) return List.of();
        List<String> ids = new ArrayList<>();
        for (Track track : season.tracks()) ids.add(track.id());
        return ids;
    }

    private List<String> questIds() {
        List<String> ids = new ArrayList<>();
        // Quest ids are gathered from every pool's key set into a list, so an id found in several
        // pools appears more than once.
        for (QuestPool pool : core.quests().pools()) ids.addAll(pool.quests().keySet());
        return ids;
    }
}
