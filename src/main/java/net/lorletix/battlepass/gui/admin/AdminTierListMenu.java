/*
 * Shows every tier of one season as a paged list of panes, with each tier's XP step and total, its
 * milestone mark, and each track's reward count and preview. Each pane's colour comes from how
 * many tracks pay something. Clicking a pane runs a license check for the editor feature and then
 * opens the tier editor with this menu as its parent. The footer shows a summary of empty tiers
 * and total XP. When any tier is empty, it also shows a button that jumps to the page holding the
 * first one.
 */
package net.lorletix.battlepass.gui.admin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Every tier, at a glance: which tiers are empty, where the milestones fall, and which
 * tracks a tier actually pays.
 *
 * <p>The pane colour of each entry is that summary: green means every track has something,
 * red means none has, and yellow is anything between.
 */
public final class AdminTierListMenu extends PaginatedMenu {

    private final Season season;

    public AdminTierListMenu(BattlePassCore core, Player viewer, Season season) {
        super(core, viewer);
        this.season = season;
    }

    @Override
    protected Component title() {
        // The stored page is 0-based, so one is added for display.
        return text("admin.tiers.title", "season", season.id(),
                "page", String.valueOf(page + 1), "pages", String.valueOf(pages()));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        // There is one entry per tier, so entry indexes 0 to maxTier-1 stand for tiers 1 to
        // maxTier.
        return season.maxTier();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Tier tier = season.tier(index + 1);   // tiers are 1-based, the entry index is 0-based
        if (tier == null) {
            // If the season has no tier at this index, the slot is left as it is.
            return;
        }

        // Counts the tracks that pay at least one reward in this tier; it picks the pane colour
        // below.
        int filled = 0;
        List<Component> lines = new ArrayList<>();
        lines.addAll(lore("admin.tiers.entry",
                "tier", String.valueOf(tier.index()),
                "step", NumberUtil.format(tier.xpStep(), locale()),
                "total", NumberUtil.format(tier.xpTotal(), locale()),
                "milestone", tier.milestone() ? "*" : ""));
        lines.add(Component.empty());

        for (Track track : season.orderedTracks()) {
            List<Reward> rewards = tier.rewards(track.id());
            if (!rewards.isEmpty()) {
                filled++;
            }
            lines.add(text("admin.tiers.track",
                    "track", core.messages().plain(core.messages().parse(track.display())),
                    "count", String.valueOf(rewards.size())));
            for (Component line : core.rewards().preview(viewer, rewards)) {
                lines.add(line);
            }
        }
        lines.add(Component.empty());
        lines.addAll(lore("admin.tiers.click"));

        // For example, with three tracks and rewards on two of them, filled is 2, which is neither
        // 0 nor 3, so the pane is yellow.
        Material pane = filled == 0 ? Material.RED_STAINED_GLASS_PANE
                : filled == season.tracks().size() ? Material.LIME_STAINED_GLASS_PANE
                : Material.YELLOW_STAINED_GLASS_PANE;

        set(slot, ItemBuilder.of(pane)
                .badge(Math.min(64, tier.index()))
                .name(text("admin.tiers.entry-title", "tier", String.valueOf(tier.index())))
                .lore(lines)
                .glow(tier.milestone())
                .hideAll().build(), event -> {
            click();
            // The click sound plays before the license check, so a refused player still hears it.
            if (!core.licenses().require(viewer, "license.feature.editor")) {
                return;
            }
            // Setting this menu as the parent lets the editor's back button return here.
            openLater(new AdminTierEditorMenu(core, viewer, season, tier.index()).parent(this));
        });
    }

    @Override
    protected void decorate() {
        // Counts tiers that have no reward on any track; any such tier turns the summary icon to
        // redstone and adds the jump button.
        int empty = 0;
        for (Tier tier : season.tiers()) {
            if (!tier.hasAnyReward()) {
                empty++;
            }
        }

        set((rows() - 1) * 9 + 2, ItemBuilder.of(empty > 0 ? Material.REDSTONE : Material.EMERALD)
                .name(text("admin.tiers.summary.title"))
                .lore(lore("admin.tiers.summary.lore",
                        "tiers", String.valueOf(season.maxTier()),
                        "empty", String.valueOf(empty),
                        "xp", NumberUtil.format(season.totalXp(), locale())))
                .hideAll().build());

        // With six rows, the summary lands in slot 47 and this button in slot 51.
        if (empty > 0) {
            set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.SPYGLASS)
                    .name(text("admin.tiers.find-empty.title"))
                    .lore(lore("admin.tiers.find-empty.lore"))
                    .hideAll().build(), event -> {
                // Jump to the page of the first empty tier.
                for (Tier tier : season.tiers()) {
                    if (!tier.hasAnyReward()) {
                        // Converts the 1-based tier to a 0-based page; with a page size of 28,
                        // tier 30 gives (30 - 1) / 28 = 1, the second page.
                        page = (tier.index() - 1) / pageSize();
                        page();
                        refresh();
                        return;
                    }
                }
            });
        }
    }
}
