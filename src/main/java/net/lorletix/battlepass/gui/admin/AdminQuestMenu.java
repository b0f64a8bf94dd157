/*
 * Pages through the quests of one quest pool at a time, with one tab per pool across the top row.
 * poolIndex picks the pool, and reload copies that pool's quests into quests; its size drives
 * total and drawEntry. Entry clicks act on the viewer's own quest data. Switching tabs sets page
 * back to 0, reloads and redraws.
 */
package net.lorletix.battlepass.gui.admin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestPool;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Quest pools and a menu to test and inspect quests. Pool tabs on top, their
 * quests below. Shift+right click resets your own quests; right click forces the
 * quest's objectives to complete; left click tests the rewards.
 */
public final class AdminQuestMenu extends PaginatedMenu {

    /**
     * Copied once at construction, so pools added later appear only in a newly opened menu.
     */
    private final List<QuestPool> pools;
    private final List<Quest> quests = new ArrayList<>();
    /**
     * Starts at 0, the first pool.
     */
    private int poolIndex;

    /**
     * Constructor.
     *
     * @param core
     *            the core
     * @param viewer
     *            the admin
     */
    public AdminQuestMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.pools = new ArrayList<>(core.quests().pools());
        reload();
    }

    private void reload() {
        quests.clear();
        if (pools.isEmpty()) {
            return;
        }
        // Clamps the index into range, e.g. an index of 3 with two pools selects index 1.
        QuestPool pool = pools.get(Math.max(0, Math.min(poolIndex, pools.size() - 1)));
        quests.addAll(pool.questList());
    }

    @Override
    protected Component title() {
        QuestPool pool = pools.isEmpty() ? null : pools.get(poolIndex);
        return text("admin.quests.menu-title", "pool", pool == null ? "-" : pool.id());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return quests.size();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.BARRIER)
            .name(text("admin.quests.none.title"))
            .lore(lore("admin.quests.none.lore")).hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Quest quest = quests.get(index);
        // Completion is checked for the viewer, because every entry action applies to the viewer's
        // own quests.
        boolean done = core.quests().isCompleted(viewer.getUniqueId(), quest.id());
        List<Component> lore = new ArrayList<>();
        lore.addAll(lore("admin.quests.entry",
            "id", quest.id(), "pool", quest.poolId(),
            "difficulty", quest.difficulty().name(), "weight", String.valueOf(quest.weight()),
            "xp", NumberUtil.format(quest.xp(), locale()),
            "mode", quest.requireAll() ? "ALL" : "ANY",
            "hidden", quest.hidden() ? "*" : "",
            "requires", quest.requires().isEmpty() ? "-" : String.join(", ", quest.requires()),
            "unlocks", quest.unlocks().isEmpty() ? "-" : String.join(", ", quest.unlocks())));
        lore.add(Component.empty());
        // Adds one lore line per objective; an objective with no target names shows "*" as its
        // targets.
        for (Objective objective : quest.objectives()) {
            lore.add(text("admin.quests.objective",
                "type", objective.type().name(),
                "goal", NumberUtil.format(objective.goal(), locale()),
                "targets", objective.names().isEmpty() ? "*" : objective.targetText()));
        }
        lore.add(Component.empty());
        lore.addAll(core.rewards().preview(viewer, quest.allRewards(core)));
        lore.add(Component.empty());
        lore.addAll(lore("admin.quests.actions"));

        set(slot, ItemBuilder.of(quest.fallbackIcon()).name(mini(quest.display()))
            .lore(lore).glow(done).hideAll().build(), e -> {
            // Shift plus right click must be tested before plain right click, or the
            // force-complete branch below would catch it.
            if (e.isShiftClick() && e.isRightClick()) {
                core.quests().reset(viewer.getUniqueId());
                core.messages().send(viewer, "admin.quests.reset-self");
                success();
                refresh();
                return;
            }
            if (e.isRightClick()) {
                // Credits each objective with its full goal. The filter matches only that same
                // Objective instance, so other objectives of the same type are not advanced.
                for (Objective objective : quest.objectives()) {
                    core.quests().progress(viewer, objective.type(), objective.goal(),
                        candidate -> candidate == objective);
                }
                core.messages().send(viewer, "admin.quests.forced", "quest", quest.id());
                success();
                refresh();
                return;
            }
            // Any other click grants the rewards directly under the "admin-test" tag. There is no
            // refresh, because this path does not change completion state.
            click();
            core.rewards().grant(viewer, quest.allRewards(core), "admin-test");
            core.messages().send(viewer, "admin.quests.tested", "quest", quest.id());
        });
    }

    @Override
    protected void decorate() {
        // Tabs fill row 0 in order, so pools beyond the row's slot count get no tab.
        int[] bar = Slots.row(0);
        for (int i = 0; i < pools.size() && i < bar.length; i++) {
            QuestPool pool = pools.get(i);
            boolean active = i == poolIndex;
            // A copy of i that the click lambda can capture.
            int index = i;
            set(bar[i], ItemBuilder.of(pool.icon()).name(mini(pool.display()))
                .lore(lore("admin.quests.pool-lore",
                    "id", pool.id(), "period", pool.period(),
                    "size", pool.all() ? "*" : String.valueOf(pool.size()),
                    "count", String.valueOf(pool.count()), "file", pool.fileId(),
                    "rerolls", String.valueOf(pool.rerolls())))
                .glow(active).hideAll().build(), e -> {
                // Right click resets the pool's cycle even on the active tab, then reopens the
                // menu.
                if (e.isRightClick()) {
                    core.quests().resetCycle(pool.id());
                    core.messages().send(viewer, "admin.quests.cycle-reset", "pool", pool.id());
                    success();
                    reopen();
                    return;
                }
                if (active) {
                    return;
                }
                // The page resets to 0 because the new pool may have fewer pages. reload must run
                // before page() so the redraw uses the new quest list.
                poolIndex = index;
                page = 0;
                reload();
                page();
                reopen();
            });
        }
    }
}
