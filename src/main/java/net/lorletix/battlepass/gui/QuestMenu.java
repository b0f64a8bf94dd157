/*
 * Shows the viewer's active quests grouped by pool. The top row holds one tab per visible pool,
 * the inner slots show the selected pool's quests one page at a time, and the bottom row carries
 * paging arrows and a claim-all or back button. The pool list is read once in the constructor,
 * after quest assignment has been requested. Two mutable ints, selected and page, are the menu's
 * state: click handlers change them, then call page() and reopen() or refresh(). A quest icon
 * rerolls on right-click and claims on click, and shows the quest service's result as a sound and
 * a message.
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
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestPool;
import net.lorletix.battlepass.quest.QuestProgress;
import net.lorletix.battlepass.quest.QuestService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Le quest del pass: una tab per ogni pool visibile, progresso per obiettivo,
 * ricompense in anteprima, bottone di reclamo e reroll.
 */
public final class QuestMenu extends Menu {

    /**
     * Built from the "quests" menu config; it supplies the title, row count and filler material,
     * each with a built-in default.
     */
    private final MenuLayout layout;
    private final List<QuestPool> pools;
    /**
     * Index into pools; it is never range-checked where it is set, so current() clamps it on every
     * read.
     */
    private int selected;
    /**
     * Zero-based page within the selected pool's quest list; switching tabs resets it to 0.
     */
    private int page;

    public QuestMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("quests"), core.messages(), "quests");
        // Runs before visiblePools so any assignment it performs is in place when the pool list is
        // taken.
        core.quests().ensureAssigned(viewer);
        // Fixed for the life of the menu; redraws reuse this list and never re-read the visible
        // pools.
        this.pools = core.quests().visiblePools(viewer);
    }

    @Override
    protected Component title() {
        QuestPool pool = current();
        // The second argument is the fallback title; the pool's display markup is parsed and then
        // flattened to plain text, and "-" is shown when there are no pools.
        return layout.component("title", "<gradient:#4FC3F7:#0288D1><bold>Missioni</bold></gradient> <dark_gray>| <gray><pool>",
                "pool", pool == null ? "-" : core.messages().plain(core.messages().parse(pool.display())));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    /**
     * Clamps selected into 0..size-1, so selected 5 with three pools yields the third pool; it
     * returns null only when there are no pools.
     */
    private QuestPool current() {
        if (pools.isEmpty()) return null;
        return pools.get(Math.max(0, Math.min(selected, pools.size() - 1)));
    }

    @Override
    protected void build() {
        // The frame is drawn first so the tabs, quests and footer set afterwards overwrite its
        // filler in their slots.
        frame(layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));
        tabs();

        QuestPool pool = current();
        // With no visible pool, a placeholder goes at slot 22 and the footer is still drawn, so
        // the back button stays reachable.
        if (pool == null) {
            set(22, ItemBuilder.of(Material.COBWEB)
                    .name(text("quest.none.title"))
                    .lore(lore("quest.none.lore"))
                    .hideAll().build());
            footer();
            return;
        }
        List<Quest> quests = core.quests().active(viewer, pool.id());
        // perPage is the number of inner slots, so page p shows quests p*perPage onward; with 28
        // slots, page 1 starts at quest index 28.
        int[] slots = Slots.inner(rows());
        int perPage = slots.length;
        // An empty pool places a single placeholder at the middle entry of the inner-slot array.
        if (quests.isEmpty()) {
            set(slots[perPage / 2], ItemBuilder.of(Material.COBWEB)
                    .name(text("quest.empty.title"))
                    .lore(lore("quest.empty.lore"))
                    .hideAll().build());
        } else {
            for (int i = 0; i < perPage; i++) {
                int index = page * perPage + i;
                // Stops early on a partial last page; the leftover inner slots keep the frame
                // filler.
                if (index >= quests.size()) break;
                drawQuest(slots[i], quests.get(index), pool);
            }
        }
        footer();
    }

    private void tabs() {
        int[] row = Slots.row(0);
        // Only as many pools as the top row has slots get a tab.
        for (int i = 0; i < pools.size() && i < row.length; i++) {
            QuestPool pool = pools.get(i);
            boolean active = i == selected;
            long ends = core.quests().cycleEnd(pool);
            // Counts completed quests in this pool for the tab lore; a quest with no progress
            // record counts as not done.
            int done = 0;
            List<Quest> quests = core.quests().active(viewer, pool.id());
            for (Quest quest : quests) {
                QuestProgress progress = core.quests().progressOf(viewer, quest);
                if (progress != null && progress.completed()) done++;
            }
            // A copy of i for the click handler, which needs an effectively final value. The badge
            // is raised to at least 1, so a pool with no quests still shows 1.
            int index = i;
            set(row[i], ItemBuilder.of(pool.icon())
                    .name(mini(pool.display()))
                    .lore(poolLore(pool, done, quests.size(), ends))
                    .glow(active)
                    .badge(Math.max(1, quests.size()))
                    .hideAll().build(), event -> {
                // Clicking the open tab does nothing. Switching resets page to 0, because the old
                // page number may not exist in the new pool. Unlike paging, it then calls
                // reopen(); the title depends on the selected pool.
                if (index == selected) return;
                selected = index;
                page = 0;
                page();
                reopen();
            });
        }
    }

    /**
     * Lists the pool description lines, adds a blank separator only when there was a description,
     * then appends the localized pool template. The bar divides by max(1, total), so an empty pool
     * gives ratio(0, 1) instead of dividing by zero.
     */
    private List<Component> poolLore(QuestPool pool, int done, int total, long ends) {
        List<Component> lines = new ArrayList<>();
        for (String line : pool.description()) lines.add(mini(line));
        if (!lines.isEmpty()) lines.add(Component.empty());
        // A cycle end of zero or less is shown as "-" instead of a countdown.
        lines.addAll(lore("quest.pool.lore",
                "done", String.valueOf(done),
                "total", String.valueOf(total),
                "period", periodName(pool.period()),
                "reset", ends <= 0 ? "-" : TimeUtil.until(ends),
                "rerolls", String.valueOf(core.quests().rerollsLeft(viewer, pool)),
                "bar", NumberUtil.bar(NumberUtil.ratio(done, Math.max(1, total)),
                        core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty())));
        return lines;
    }

    /**
     * Looks up a localized name under the lowercased period, so "Weekly" reads
     * quest.period.weekly. When that key is missing, the raw period string is used.
     */
    private MessageService.Markup periodName(String period) {
        String value = core.messages().rawOrNull(core.messages().localeTagOf(viewer),
                "quest.period." + period.toLowerCase(Locale.ROOT));
        return MessageService.markup(value == null ? period : value);
    }

    private void drawQuest(int slot, Quest quest, QuestPool pool) {
        QuestProgress progress = core.quests().progressOf(viewer, quest);
        boolean completed = progress != null && progress.completed();
        boolean claimed = progress != null && progress.claimed();
        // A configured icon is built for the viewer; without one, a plain stack of the fallback
        // material is used.
        ItemStack icon = quest.icon() == null ? new ItemStack(quest.fallbackIcon()) : quest.icon().build(core, viewer);
        List<Component> description = new ArrayList<>();
        for (String line : quest.description()) description.add(mini(line));
        if (!description.isEmpty()) description.add(Component.empty());
        description.add(text("quest.difficulty", "difficulty", difficultyName(quest)));
        description.add(Component.empty());
        for (Objective objective : quest.objectives()) {
            // A missing progress record reads as 0, and the counter is capped at the goal, so a
            // counter of 15 against a goal of 10 shows 10/10.
            long current = progress == null ? 0L : Math.min(progress.counter(objective.index()), objective.goal());
            // The percentage is truncated by the int cast, so 1 of 3 shows 33.
            description.add(text("quest.objective",
                    "what", describe(objective),
                    "current", NumberUtil.format(current, locale()),
                    "goal", NumberUtil.format(objective.goal(), locale()),
                    "percent", String.valueOf((int) (NumberUtil.ratio(current, objective.goal()) * 100)),
                    "bar", NumberUtil.bar(NumberUtil.ratio(current, objective.goal()),
                            core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty())));
        }
        // Shown only when the quest does not require every objective.
        if (!quest.requireAll()) {
            description.add(text("quest.any-mode"));
        }
        // Time left is shown only for a positive limit, an assigned quest and an unfinished one.
        // It equals limit minus time since assignment: a 3,600,000 ms limit assigned 1,000,000 ms
        // ago leaves 2,600,000 ms. Zero or less shows "0s".
        if (quest.timeLimitMillis() > 0 && progress != null && !completed) {
            long left = quest.timeLimitMillis() - (System.currentTimeMillis() - progress.assignedAt());
            description.add(text("quest.time-left", "time", left <= 0 ? "0s" : TimeUtil.compact(Duration.ofMillis(left))));
        }
        description.add(Component.empty());
        description.add(text("quest.rewards-header"));
        description.addAll(core.rewards().preview(viewer, quest.allRewards(core)));
        description.add(Component.empty());
        // Claimed takes priority over completed, so a claimed quest always uses
        // quest.state.claimed, never ready.
        String state = claimed ? "claimed" : completed ? "ready" : "active";
        description.addAll(lore("quest.state." + state,
                "rerolls", String.valueOf(core.quests().rerollsLeft(viewer, pool)),
                "cost", NumberUtil.format(pool.rerollCoinCost(), locale())));

        set(slot, ItemBuilder.copy(icon)
                .name(mini(quest.display()))
                .lore(description)
                .glow(completed && !claimed)
                .hideAll().build(), event -> {
            // completed and claimed were captured when the icon was drawn. A right-click reroll
            // needs the quest unfinished and rerolls left, re-checked at click time. Any other
            // right-click falls through to the claim branch below.
            if (event.isRightClick() && !completed && core.quests().rerollsLeft(viewer, pool) > 0) {
                QuestService.RerollResult result = core.quests().reroll(viewer, quest.id());
                if (result == QuestService.RerollResult.OK) success();
                else {
                    error();
                    // The failure key comes from the enum name, lowercased with underscores turned
                    // to hyphens: a result FOO_BAR sends quest.reroll-failed.foo-bar.
                    core.messages().send(viewer, "quest.reroll-failed." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                }
                // A reroll redraws with reopen(), while a claim below uses refresh().
                reopen();
                return;
            }
            if (completed && !claimed) {
                QuestService.ClaimResult result = core.quests().claim(viewer, quest.id());
                if (result == QuestService.ClaimResult.OK) bigSuccess();
                else {
                    error();
                    core.messages().send(viewer, "quest.claim-failed." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                }
                refresh();
                return;
            }
            // Clicks on an active or already claimed quest only play the click sound.
            click();
        });
    }

    /**
     * Same lookup as periodName, keyed by the lowercased difficulty name, and falling back to the
     * enum name.
     */
    private MessageService.Markup difficultyName(Quest quest) {
        String value = core.messages().rawOrNull(core.messages().localeTagOf(viewer),
                "quest.difficulty-name." + quest.difficulty().name().toLowerCase(Locale.ROOT));
        return MessageService.markup(value == null ? quest.difficulty().name() : value);
    }

    /**
     * An explicit objective description wins and is flattened to plain text. Otherwise the
     * per-type template is used, with <target> filled by the target text or, with no targets, the
     * any-target string or "*". Without a template, a type SOME_TYPE with targets x reads "some
     * type (x)".
     */
    private String describe(Objective objective) {
        if (objective.description() != null && !objective.description().isBlank()) {
            return core.messages().plain(mini(objective.description()));
        }
        String key = "objective." + objective.type().name().toLowerCase(Locale.ROOT);
        String template = core.messages().rawOrNull(core.messages().localeTagOf(viewer), key);
        String targets = objective.targetText();
        if (template == null) {
            return objective.type().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + (targets.isEmpty() ? "" : " (" + targets + ")");
        }
        String any = core.messages().rawOrNull(core.messages().localeTagOf(viewer), "objective.any-target");
        return template.replace("<target>", targets.isEmpty() ? (any == null ? "*" : any) : targets);
    }

    private void footer() {
        // First slot of the bottom row. With 6 rows this is 45, so the previous arrow sits at 45,
        // the centre button at 49 and the next arrow at 53.
        int last = (rows() - 1) * 9;
        QuestPool pool = current();
        List<Quest> quests = pool == null ? List.of() : core.quests().active(viewer, pool.id());
        int perPage = Slots.inner(rows()).length;
        // Rounds up and never drops below 1: 30 quests at 28 per page gives 2 pages, and 0 quests
        // gives 1, so no next arrow is shown.
        int pages = Math.max(1, (int) Math.ceil((double) quests.size() / perPage));
        // The label uses page itself because the zero-based current page equals the one-based
        // number of the previous page.
        if (page > 0) {
            set(last, ItemBuilder.of(Material.ARROW).name(text("common.page.previous", "page", String.valueOf(page), "pages", String.valueOf(pages))).hideAll().build(), event -> {
                page--;
                page();
                refresh();
            });
        }
        // page + 2 is the one-based number of the next page.
        if (page < pages - 1) {
            set(last + 8, ItemBuilder.of(Material.ARROW).name(text("common.page.next", "page", String.valueOf(page + 2), "pages", String.valueOf(pages))).hideAll().build(), event -> {
                page++;
                page();
                refresh();
            });
        }
        // Counted for the viewer without a pool argument, and captured at draw time. When it is
        // zero, the centre button becomes a back door instead of claim-all.
        int claimable = core.quests().claimableCount(viewer);
        set(last + 4, ItemBuilder.of(claimable > 0 ? Material.CHEST : Material.OAK_DOOR)
                .name(text(claimable > 0 ? "quest.button.claim-all" : "common.back", "count", String.valueOf(claimable)))
                .glow(claimable > 0)
                .hideAll().build(), event -> {
            if (claimable > 0) {
                int claimed = core.quests().claimAll(viewer);
                // The strong success sound plays only when at least one quest was actually
                // claimed.
                if (claimed > 0) bigSuccess();
                else error();
                refresh();
                return;
            }
            click();
            back();
        });
    }
}
