/*
 * Builds a five-row admin panel for one target player: a summary head plus buttons that change
 * that player's XP, tiers, coins, login streak, boosters, paid tracks, pending rewards and stored
 * progress. Most numeric buttons go through ask, which prompts the viewer for a number, applies
 * the change and reopens this same menu. The booster button parses its own free-text answer. Paid
 * track buttons come from the active season via tracks. The reset button goes through a
 * ConfirmMenu and then opens a fresh AdminPlayerMenu under the same parent, so the head lore shows
 * the new values.
 */
package net.lorletix.battlepass.gui.admin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.core.gui.ConfirmMenu;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The admin panel for one player. */
public final class AdminPlayerMenu extends Menu {

    /**
     * The player whose data every button reads and changes; the inherited viewer is the admin who
     * gets the messages, and whose name forms the "admin:" source tag passed with each change.
     */
    private final Player target;
    /**
     * Kept only so the reset confirmation can build a new AdminPlayerMenu.
     */
    private final ShadowBattlePassPlugin plugin;

    /**
     * Constructor.
     *
     * @param core
     *            the core
     * @param viewer
     *            the admin
     * @param target
     *            the player shown
     * @param plugin
     *            the plugin
     */
    public AdminPlayerMenu(BattlePassCore core, Player viewer, Player target, ShadowBattlePassPlugin plugin) {
        super(core, viewer);
        this.target = target;
        this.plugin = plugin;
    }

    @Override
    protected Component title() {
        return text("admin.player.title", "player", target.getName());
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        // The active season may be null when none is running; the head then shows a max tier of
        // "0" and tracks draws no track buttons.
        PlayerPass pass = core.passes().of(target.getUniqueId());
        Season season = core.seasons().active();

        set(4, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(target)
            .name(text("admin.player.head", "player", target.getName()))
            .lore(lore("admin.player.head-lore",
                "tier", String.valueOf(pass.tier()), "max",
                season == null ? "0" : String.valueOf(season.maxTier()),
                "xp", NumberUtil.format(pass.xp(), locale()),
                "prestige", String.valueOf(pass.prestige()),
                "coins", NumberUtil.format(core.wallet().balance(target.getUniqueId()), locale()),
                "streak", String.valueOf(core.streaks().current(target.getUniqueId(), "login")),
                "rank", String.valueOf(core.leaderboard().exactPlace(target.getUniqueId())),
                "uuid", target.getUniqueId().toString()))
            .hideAll().build());

        set(10, ItemBuilder.of(Material.EXPERIENCE_BOTTLE)
            .name(text("admin.player.give-xp.title"))
            .lore(lore("admin.player.give-xp.lore")).hideAll().build(), e ->
            ask("admin.player.ask-xp", n -> {
                core.passes().addXp(target.getUniqueId(), n, "admin:" + viewer.getName());
                core.messages().send(viewer, "admin.player.xp-given",
                    "player", target.getName(), "amount", String.valueOf(n));
            }));

        set(11, ItemBuilder.of(Material.LADDER)
            .name(text("admin.player.give-tiers.title"))
            .lore(lore("admin.player.give-tiers.lore")).hideAll().build(), e ->
            ask("admin.player.ask-tiers", n -> {
                // The cast narrows the long answer to int by keeping its low 32 bits, so only
                // values within int range arrive unchanged.
                core.passes().addTiers(target.getUniqueId(), (int) n, "admin:" + viewer.getName());
                core.messages().send(viewer, "admin.player.tiers-given",
                    "player", target.getName(), "amount", String.valueOf(n));
            }));

        set(12, ItemBuilder.of(Material.SUNFLOWER)
            .name(text("admin.player.give-coins.title"))
            .lore(lore("admin.player.give-coins.lore")).hideAll().build(), e ->
            ask("admin.player.ask-coins", n -> {
                core.wallet().add(target.getUniqueId(), n, "admin:" + viewer.getName());
                core.messages().send(viewer, "admin.player.coins-given",
                    "player", target.getName(), "amount", String.valueOf(n));
            }));

        set(13, ItemBuilder.of(Material.CLOCK)
            .name(text("admin.player.set-streak.title"))
            .lore(lore("admin.player.set-streak.lore",
                "streak", String.valueOf(core.streaks().current(target.getUniqueId(), "login"))))
            .hideAll().build(), e ->
            ask("admin.player.ask-streak", n -> {
                // Sets the streak to n, where the XP, tier and coin buttons add n.
                core.streaks().set(target.getUniqueId(), "login", (int) n);
                core.messages().send(viewer, "admin.player.streak-set",
                    "player", target.getName(), "amount", String.valueOf(n));
            }));

        set(14, ItemBuilder.of(Material.BLAZE_POWDER)
            .name(text("admin.player.booster.title"))
            .lore(lore("admin.player.booster.lore",
                "multiplier", NumberUtil.multiplier(core.boosters().multiplierFor(target), locale())))
            .hideAll().build(), e ->
            core.input().ask(viewer, "admin.player.ask-booster", input -> {
                // The expected answer is "<multiplier> [duration]" split on whitespace, e.g. "2
                // 30m". Empty input splits to one empty part, which fails parsing and falls back
                // to 1.5. A missing second part uses "1h", and a null result from TimeUtil.parse
                // becomes 3_600_000 ms, which is one hour.
                String[] parts = input.trim().split("\\s+");
                double multiplier = parseDouble(parts.length > 0 ? parts[0] : "1.5", 1.5);
                Duration duration = TimeUtil.parse(parts.length > 1 ? parts[1] : "1h");
                core.boosters().give(target.getUniqueId(), multiplier,
                    duration == null ? 3_600_000L : duration.toMillis(), "admin:" + viewer.getName());
                core.messages().send(viewer, "admin.player.booster-given",
                    "player", target.getName(), "multiplier", String.valueOf(multiplier));
                // The menu is reopened both after a valid answer and from the cancel callback
                // below.
                openLater(this);
            }, () -> openLater(this)));

        // Draws the paid tracks into slots 19 to 25 between the action row and the bottom row.
        tracks(season, pass);

        set(30, ItemBuilder.of(Material.CHEST)
            .name(text("admin.player.claim-all.title"))
            .lore(lore("admin.player.claim-all.lore",
                "pending", String.valueOf(core.passes().pendingCount(target)))).hideAll().build(), e -> {
            // The returned count of claimed rewards is reported to the admin, and refresh redraws
            // the pending count shown in the lore.
            int count = core.passes().claimAll(target, false);
            core.messages().send(viewer, "admin.player.claimed",
                "player", target.getName(), "count", String.valueOf(count));
            success();
            refresh();
        });

        set(32, ItemBuilder.of(Material.TNT)
            .name(text("admin.player.reset.title"))
            .lore(lore("admin.player.reset.lore")).hideAll().build(), e -> {
            click();
            // Opening the confirm dialog replaces this inventory, so on confirm a new instance is
            // opened, keeping parent() so Back still leads to the same place; cancelling reopens
            // this one.
            openLater(new ConfirmMenu(core, viewer,
                text("admin.player.confirm-reset", "player", target.getName()),
                lore("admin.player.confirm-reset-lore"),
                () -> {
                    core.passes().reset(target.getUniqueId());
                    core.quests().reset(target.getUniqueId());
                    core.messages().send(viewer, "admin.player.reset-done", "player", target.getName());
                    openLater(new AdminPlayerMenu(core, viewer, target, plugin).parent(parent()));
                },
                () -> openLater(this)));
        });

        set(40, ItemBuilder.of(Material.OAK_DOOR).name(text("common.back")).hideAll().build(), e -> {
            click();
            back();
        });
    }

    /**
     * Skips free tracks and places at most seven paid tracks. Once slot passes 25 the loop keeps
     * running but places nothing. Owned tracks glow. Right click locks the track; any other click
     * unlocks it and reports the count returned by unlockTrack.
     */
    private void tracks(Season season, PlayerPass pass) {
        if (season == null) {
            return;
        }
        int slot = 19;
        for (Track track : season.orderedTracks()) {
            if (track.free() || slot > 25) {
                continue;
            }
            boolean owned = core.passes().hasTrack(target, pass, track.id());
            // The lore is copied into a mutable list before it is passed to the builder.
            List<Component> line = new ArrayList<>(
                lore(owned ? "admin.player.track.owned" : "admin.player.track.missing",
                    "track", core.messages().plain(core.messages().parse(track.display()))));
            set(slot++, ItemBuilder.of(track.icon()).name(mini(track.display())).lore(line)
                .glow(owned).hideAll().build(), e -> {
                if (e.isRightClick()) {
                    core.passes().lockTrack(target.getUniqueId(), track.id());
                    core.messages().send(viewer, "admin.player.track-removed",
                        "player", target.getName(), "track", track.id());
                } else {
                    int claimed = core.passes().unlockTrack(target, track.id(), true);
                    core.messages().send(viewer, "admin.player.track-given",
                        "player", target.getName(), "track", track.id(), "count", String.valueOf(claimed));
                }
                success();
                refresh();
            });
        }
    }

    /**
     * Wraps askNumber for the numeric buttons. The player's name is passed as a placeholder for
     * the prompt, and both the answer and the cancel path reopen this menu so the viewer returns
     * to the panel.
     */
    private void ask(String key, LongConsumer action) {
        core.input().askNumber(viewer, key, value -> {
            action.accept(value);
            openLater(this);
        }, () -> openLater(this), "player", target.getName());
    }

    /**
     * Commas are accepted as decimal separators: "1,5" becomes "1.5" and parses to 1.5, while
     * unparsable text returns def.
     */
    private static double parseDouble(String s, double def) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
