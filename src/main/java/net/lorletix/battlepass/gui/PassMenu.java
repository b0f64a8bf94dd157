/*
 * Draws a six-row inventory menu for the active season, showing nine tiers at a time. build()
 * fills three areas in order. The header row holds the season banner, the player profile and
 * buttons that open the quest, shop, leaderboard and info menus. The grid has row 1 for tier
 * numbers, one reward row per visible track (up to three), and a progress row when there are fewer
 * than three tracks. The footer row holds paging, jump, claim-all and unlock buttons. The
 * zero-based page field is the only state kept between builds; click handlers change it or claim
 * rewards, then call refresh(). With no active season, only a filler, a notice and a close button
 * are drawn.
 */
package net.lorletix.battlepass.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.gui.MenuLayout;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.progress.PassService;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * The main menu: season header, one page of tiers with a row per visible
 * track, and a navigation footer.
 */
public final class PassMenu extends Menu {

    /**
     * Tiers per page, one per column of a nine-slot row; the same value drives both the slot
     * arithmetic and the page count.
     */
    private static final int PER_PAGE = 9;
    private final MenuLayout layout;
    /**
     * Zero-based page index; the title and paging buttons show it plus one.
     */
    private int page;

    /**
     * Starts on the page holding the player's current tier when a pass exists, otherwise on the
     * first page.
     */
    public PassMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("pass"), core.messages(), "pass");

        PlayerPass pass = core.passes().of(viewer.getUniqueId());
        if (pass != null) {
            // Integer division picks the page; tier 10 gives (10 - 1) / 9 = 1, the second page
            // (tiers 10 to 18), while tier 0 gives -1 / 9 = 0 because Java truncates toward zero;
            // Math.max catches anything lower.
            this.page = Math.max(0, (pass.tier() - 1) / PER_PAGE);
        }
    }

    @Override
    protected Component title() {
        Season season = core.seasons().active();
        // The season display string is parsed and then flattened to plain text for the
        // placeholder, with "-" when no season is active.
        return layout.component("title",
                "<gradient:#FFD54F:#FF8F00><bold>Battle Pass</bold></gradient> <dark_gray>| <gray><season>",
                "season", season == null ? "-" : core.messages().plain(core.messages().parse(season.display())),
                "page", String.valueOf(page + 1), "pages", String.valueOf(pages()));
    }

    @Override
    protected int rows() {
        return 6;
    }

    private int pages() {
        Season season = core.seasons().active();
        if (season == null) {
            return 1;
        }
        // Rounds up so a partial last page still counts: maxTier 20 gives ceil(20 / 9.0) = 3
        // pages, and maxTier 0 still yields one page.
        return Math.max(1, (int) Math.ceil(season.maxTier() / (double) PER_PAGE));
    }

    @Override
    protected void build() {
        // With no active season, build() stops after drawing the notice, so header, grid and
        // footer are skipped.
        Season season = core.seasons().active();
        if (season == null) {
            drawNoSeason();
            return;
        }
        PlayerPass pass = core.passes().of(viewer.getUniqueId());
        List<Track> tracks = visibleTracks(season);

        header(season, pass);
        grid(season, pass, tracks);
        footer(season, pass);
    }

    private void drawNoSeason() {
        // Every slot of the menu gets the filler first; slots 22 and 49 are then overwritten with
        // the notice and the close button.
        paint(Slots.all(rows()), layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));
        set(22, ItemBuilder.of(Material.BARRIER)
                .name(text("pass.no-season.title"))
                .lore(lore("pass.no-season.lore"))
                .hideAll().build());
        set(49, ItemBuilder.of(Material.BARRIER).name(text("common.close")).hideAll().build(),
                event -> {
                    click();
                    close();
                });
    }

    private List<Track> visibleTracks(Season season) {
        List<Track> all = season.orderedTracks();
        // The grid only has rows 2 to 4 for rewards, so at most the first three ordered tracks are
        // drawn; the rest stay reachable through the unlock button.
        return all.size() <= 3 ? all : all.subList(0, 3);
    }

    /**
     * Row 0 is filled first and individual slots are then overwritten; the profile slot glows when
     * pendingCount reports unclaimed rewards.
     */
    private void header(Season season, PlayerPass pass) {
        Locale locale = locale();

        paint(Slots.row(0), layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));

        // Season banner.
        long left = core.seasons().millisLeft();
        // A season icon, when set, replaces the configured fallback material; name and lore are
        // applied afterwards on a copy.
        ItemStack banner = season.icon() == null
                ? ItemBuilder.of(layout.material("items.season.material", Material.NETHER_STAR)).build()
                : season.icon().build(core, viewer);
        List<Component> seasonLore = new ArrayList<>();
        for (String raw : season.description()) {
            seasonLore.add(mini(raw));
        }
        // A blank line separates the season's own description from the stats block.
        seasonLore.add(Component.empty());
        // Percent truncates seasonProgress times 100, e.g. 0.456 becomes 45; a negative millisLeft
        // is shown as "-" instead of a duration.
        seasonLore.addAll(lore("pass.season.lore",
                "tier", String.valueOf(pass.tier()), "max", String.valueOf(season.maxTier()),
                "xp", NumberUtil.format(pass.xp(), locale),
                "total", NumberUtil.format(season.totalXp(), locale),
                "percent", String.valueOf((int) (core.passes().seasonProgress(pass) * 100)),
                "left", left < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(left))));

        set(layout.slot("items.season.slot", 4), ItemBuilder.copy(banner)
                .name(mini(season.display()))
                .lore(seasonLore)
                .hideAll().build());

        // Personal profile.
        int pending = core.passes().pendingCount(viewer);
        set(layout.slot("items.profile.slot", 0), ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("pass.profile.title", "player", viewer.getName()))
                .lore(lore("pass.profile.lore",
                        "tier", String.valueOf(pass.tier()), "roman", NumberUtil.roman(pass.tier()),
                        "max", String.valueOf(season.maxTier()),
                        "prestige", String.valueOf(pass.prestige()),
                        "xp", NumberUtil.format(core.passes().xpIntoTier(pass), locale),
                        "needed", NumberUtil.format(core.passes().xpForNextTier(pass), locale),
                        "bar", NumberUtil.bar(core.passes().tierProgress(pass),
                                core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty()),
                        "coins", NumberUtil.format(core.wallet().balance(viewer.getUniqueId()), locale),
                        "streak", String.valueOf(core.streaks().current(viewer.getUniqueId(), "login")),
                        "booster", core.boosters().describe(viewer),
                        "rank", String.valueOf(core.leaderboard().exactPlace(viewer.getUniqueId())),
                        "pending", String.valueOf(pending)))
                .glow(pending > 0)
                .hideAll().build());

        set(layout.slot("items.quests.slot", 2), inventoryItem("items.quests", Material.WRITABLE_BOOK,
                        "pass.button.quests",
                        "count", String.valueOf(core.quests().claimableCount(viewer)),
                        "total", String.valueOf(core.quests().active(viewer).size())),
                event -> {
                    click();
                    // The quest menu gets this menu as its parent and is opened through openLater
                    // rather than directly inside the click handler.
                    openLater(new QuestMenu(core, viewer).parent(this));
                });
        set(layout.slot("items.shop.slot", 6), inventoryItem("items.shop", Material.EMERALD,
                        "pass.button.shop", "coins", NumberUtil.format(core.wallet().balance(viewer.getUniqueId()), locale)),
                event -> {
                    click();
                    // The shop button's lore shows the same wallet balance as the profile's coins
                    // line.
                    openLater(new ShopMenu(core, viewer).parent(this));
                });
        set(layout.slot("items.leaderboard.slot", 7), inventoryItem("items.leaderboard", Material.GOLD_INGOT,
                        "pass.button.leaderboard", "rank", String.valueOf(core.leaderboard().exactPlace(viewer.getUniqueId()))),
                event -> {
                    click();
                    // The leaderboard button shows the exactPlace rank, the same value used in the
                    // profile lore.
                    openLater(new LeaderboardMenu(core, viewer).parent(this));
                });
        set(layout.slot("items.info.slot", 8), inventoryItem("items.info", Material.BOOK, "pass.button.info"),
                event -> {
                    click();
                    openLater(new InfoMenu(core, viewer).parent(this));
                });
    }

    /**
     * Builds a header button: the material comes from path + ".material", and name and lore come
     * from key + ".title" and key + ".lore" with the same placeholders.
     */
    private ItemStack inventoryItem(String path, Material fallback, String key, Object... placeholders) {
        Material material = layout.material(path + ".material", fallback);
        return ItemBuilder.of(material)
                .name(text(key + ".title", placeholders))
                .lore(lore(key + ".lore", placeholders))
                .hideAll().build();
    }

    private void grid(Season season, PlayerPass pass, List<Track> tracks) {
        // First tier number on this page, one-based: page 1 starts at tier 10.
        int first = page * PER_PAGE + 1;

        for (int column = 0; column < PER_PAGE; column++) {
            int tierIndex = first + column;
            // Tiers past the season's end come back null here; each draw method then paints a
            // blank black pane so the column stays filled.
            Tier tier = season.tier(tierIndex);

            // Tier number.
            drawTierNumber(column, tierIndex, tier, pass, season);

            // One row per visible track.
            for (int row = 0; row < tracks.size(); row++) {
                // Track rows start at row 2, so the three possible tracks use slots 18-26, 27-35
                // and 36-44.
                drawReward(column, 2 + row, season, tracks.get(row), tier, pass);
            }

            // With fewer than three tracks, tier progress takes the row after them.
            if (tracks.size() < 3) {
                // Progress takes the first row after the tracks, e.g. row 4 with two tracks; with
                // three tracks there is no spare row and it is skipped.
                drawTierProgress(column, 2 + tracks.size(), tier, pass);
            }
        }
    }

    private void drawTierNumber(int column, int index, Tier tier, PlayerPass pass, Season season) {
        // Tier numbers occupy row 1, slots 9 to 17.
        int slot = PER_PAGE + column;
        if (tier == null) {
            set(slot, ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
            return;
        }

        // With the player at tier 5, tiers 1 to 5 count as reached and tier 6 is current; higher
        // tiers are locked.
        boolean reached = pass.tier() >= index;
        boolean current = pass.tier() + 1 == index;

        Material material = reached ? layout.material("tier.reached", Material.LIME_STAINED_GLASS_PANE)
                : current ? layout.material("tier.current", Material.YELLOW_STAINED_GLASS_PANE)
                : layout.material("tier.locked", Material.GRAY_STAINED_GLASS_PANE);
        // The milestone colour replaces the locked or current colour, but reached milestones keep
        // the reached colour.
        if (tier.milestone() && !reached) {
            material = layout.material("tier.milestone", Material.MAGENTA_STAINED_GLASS_PANE);
        }

        Locale locale = locale();
        String key = reached ? "pass.tier.reached" : current ? "pass.tier.current" : "pass.tier.locked";

        // Tiers 2 through 64 show their own index as the badge; tier 1 and tiers above 64 are
        // given a badge of 1.
        boolean badgeTellsTheTruth = index > 1 && index <= 64;
        // A custom tier icon skips both the state material and the badge.
        ItemStack icon = tier.icon() == null
                ? ItemBuilder.of(material).badge(badgeTellsTheTruth ? index : 1).hideAll().build()
                : tier.icon().build(core, viewer);

        set(slot, ItemBuilder.copy(icon)
                .name(text(key + ".title", "tier", String.valueOf(index), "roman", NumberUtil.roman(index)))
                .lore(lore(key + ".lore",
                        "tier", String.valueOf(index),
                        "xp", NumberUtil.format(tier.xpTotal(), locale),
                        "step", NumberUtil.format(tier.xpStep(), locale),
                        "missing", NumberUtil.format(Math.max(0, tier.xpTotal() - pass.xp()), locale),
                        "milestone", tier.milestone() ? "*" : ""))
                .glow(current)
                .hideAll().build());
    }

    private void drawReward(int column, int row, Season season, Track track, Tier tier, PlayerPass pass) {
        // Nine columns per row, so row 3 column 4 maps to slot 31.
        int slot = row * 9 + column;
        if (tier == null) {
            set(slot, ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
            return;
        }

        List<Reward> rewards = tier.rewards(track.id());
        boolean hasTrack = core.passes().hasTrack(viewer, pass, track.id());
        boolean claimed = pass.claimed(track.id(), tier.index());
        // Reached uses the same comparison as the tier number row, so a reward is reachable once
        // the player's tier is at least this tier's index.
        boolean reached = pass.tier() >= tier.index();

        // A track with no rewards on this tier gets a plain, non-clickable placeholder naming the
        // track.
        if (rewards.isEmpty()) {
            set(slot, ItemBuilder.of(layout.material("reward.empty", Material.GRAY_STAINED_GLASS_PANE))
                    .name(text("pass.reward.empty", "track", core.messages().plain(core.messages().parse(track.display()))))
                    .hideAll().build());
            return;
        }

        // One icon stands in for the whole tier; the lore lists every reward.
        ItemStack icon = core.rewards().icon(viewer, rewards);
        List<Component> description = new ArrayList<>();
        description.add(mini(track.display()));
        description.add(Component.empty());
        description.addAll(core.rewards().preview(viewer, rewards));
        description.add(Component.empty());

        String state;
        // Precedence matters: a claimed reward reads "claimed" even if the track is no longer
        // owned, and a missing track is reported before an unreached tier.
        if (claimed) {
            state = "claimed";
        } else if (!hasTrack) {
            state = "locked-track";
        } else if (!reached) {
            state = "locked-tier";
        } else {
            state = "ready";
        }
        // The state string selects the lore key, e.g. pass.reward.locked-tier, whose missing
        // placeholder is the XP gap clamped at zero.
        description.addAll(lore("pass.reward." + state,
                "tier", String.valueOf(tier.index()),
                "track", core.messages().plain(core.messages().parse(track.display())),
                "missing", NumberUtil.format(Math.max(0, tier.xpTotal() - pass.xp()), locale())));

        ItemStack built = ItemBuilder.copy(icon)
                .name(text("pass.reward.title", "tier", String.valueOf(tier.index()),
                        "track", core.messages().plain(core.messages().parse(track.display()))))
                .lore(description)
                .glow("ready".equals(state))
                .hideAll().build();

        if (claimed) {
            // Claimed rewards get every item flag set.
            built = ItemBuilder.copy(built).meta(meta -> meta.addItemFlags(ItemFlag.values())).build();
        }

        set(slot, built, event -> {
            // The state was fixed when the slot was drawn, so the click acts on that snapshot;
            // only "ready" calls claim.
            if ("ready".equals(state)) {
                PassService.ClaimResult result = core.passes().claim(viewer, track.id(), tier.index());
                if (result == PassService.ClaimResult.OK) {
                    success();
                } else {
                    error();
                    // The failure key comes from the result's enum name, lowercased with
                    // underscores turned into hyphens, so a name FOO_BAR maps to
                    // pass.claim-failed.foo-bar.
                    core.messages().send(viewer, "pass.claim-failed."
                            + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                }
                // The menu is redrawn after both success and failure so the slot shows the new
                // claim state.
                refresh();
                return;
            }

            if ("locked-track".equals(state)) {
                click();
                // Clicking a reward on an unowned track opens that track's menu, with this menu as
                // its parent.
                openLater(new TrackMenu(core, viewer, track).parent(this));
                return;
            }

            // Already claimed or tier not reached yet.
            error();
            // Only "claimed" and "locked-tier" reach here; the latter is renamed, so the keys sent
            // are pass.claim-failed.claimed or pass.claim-failed.too-high.
            core.messages().send(viewer, "pass.claim-failed." + state.replace("locked-tier", "too-high"));
        });
    }

    private void drawTierProgress(int column, int row, Tier tier, PlayerPass pass) {
        int slot = row * 9 + column;
        if (tier == null) {
            set(slot, ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
            return;
        }

        // A tier with zero or negative total XP counts as complete; otherwise 250 of 1000 XP gives
        // 0.25 (25 percent), and XP above the total is clamped to 1.
        double ratio = tier.xpTotal() <= 0 ? 1.0 : Math.max(0, Math.min(1,
                pass.xp() / (double) tier.xpTotal()));

        // Only a ratio of exactly 1.0 after clamping switches to the done material.
        Material material = ratio >= 1.0 ? layout.material("progress.done", Material.LIME_DYE)
                : layout.material("progress.pending", Material.GRAY_DYE);

        set(slot, ItemBuilder.of(material)
                .name(text("pass.progress.title", "percent", String.valueOf((int) (ratio * 100))))
                .lore(lore("pass.progress.lore",
                        "bar", NumberUtil.bar(ratio, core.settings().barLength(),
                                core.settings().barFull(), core.settings().barEmpty()),
                        "xp", NumberUtil.format(pass.xp(), locale()),
                        "needed", NumberUtil.format(tier.xpTotal(), locale())))
                .hideAll().build());
    }

    private void footer(Season season, PlayerPass pass) {
        // Footer buttons go in row 5, slots 45 to 53, over the filler.
        paint(Slots.row(5), layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));

        // The previous arrow appears only after the first page; its "page" placeholder is the
        // current zero-based index, which is the one-based number of the previous page.
        if (page > 0) {
            set(45, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.previous",
                            "page", String.valueOf(page), "pages", String.valueOf(pages())))
                    .hideAll().build(), event -> {
                // The page changes first, then page() is called, then refresh() redraws the grid
                // for the new page.
                page--;
                page();
                refresh();
            });
        }
        // The next arrow is hidden on the last page; page + 2 is the one-based number of the next
        // page.
        if (page < pages() - 1) {
            set(53, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.next",
                            "page", String.valueOf(page + 2), "pages", String.valueOf(pages())))
                    .hideAll().build(), event -> {
                page++;
                page();
                refresh();
            });
        }

        // Jump back to the page holding the player's current tier.
        set(46, ItemBuilder.of(Material.COMPASS)
                .name(text("pass.button.jump.title"))
                .lore(lore("pass.button.jump.lore", "tier", String.valueOf(pass.tier())))
                .hideAll().build(), event -> {
            // Same formula as the constructor, using the pass read at the last build.
            page = Math.max(0, (pass.tier() - 1) / PER_PAGE);
            page();
            refresh();
        });

        // The pending count is read at draw time and captured by the handler, so the slot acts as
        // a close button whenever nothing was pending when it was drawn.
        int pending = core.passes().pendingCount(viewer);
        set(49, ItemBuilder.of(pending > 0 ? Material.CHEST : Material.BARRIER)
                        .name(text(pending > 0 ? "pass.button.claim-all.title" : "common.close"))
                        .lore(pending > 0 ? lore("pass.button.claim-all.lore",
                                "count", String.valueOf(pending)) : List.<Component>of())
                        .glow(pending > 0)
                        .hideAll().build(),
                event -> {
                    if (pending <= 0) {
                        click();
                        close();
                        return;
                    }
                    // claimAll returns how many rewards it claimed; zero plays the error sound
                    // even though rewards appeared pending at draw time.
                    int claimed = core.passes().claimAll(viewer, false);
                    if (claimed > 0) {
                        bigSuccess();
                    } else {
                        error();
                    }
                    refresh();
                });

        // Offer the first paid track the player does not own yet.
        Track upsell = firstLockedTrack(season, pass);
        // The unlock button is shown only when some paid track is still unowned.
        if (upsell != null) {
            set(52, ItemBuilder.of(upsell.icon())
                    .name(text("pass.button.unlock.title",
                            "track", core.messages().plain(core.messages().parse(upsell.display()))))
                    .lore(lore("pass.button.unlock.lore"))
                    .glow(true)
                    .hideAll().build(), event -> {
                click();
                openLater(new TrackMenu(core, viewer, upsell).parent(this));
            });
        }
    }

    private Track firstLockedTrack(Season season, PlayerPass pass) {
        // Scans every ordered track, not just the three drawn in the grid, and skips free tracks
        // and tracks the player already has.
        for (Track track : season.orderedTracks()) {
            if (track.free() || core.passes().hasTrack(viewer, pass, track.id())) {
                continue;
            }
            return track;
        }
        // Returns null when every track is free or owned, and the footer then leaves slot 52 as
        // filler.
        return null;
    }
}
