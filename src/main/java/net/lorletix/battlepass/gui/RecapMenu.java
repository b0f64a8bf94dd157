/*
 * Shows one season's summary for the viewer: a head card with tier progress, four number badges, a
 * statistics book and, when more than one season is listed, an archive row for switching seasons.
 * The constructor flushes passes, keeps the seasons that have a pass row for the viewer, and
 * points index at the requested season. index is the only mutable state; archive clicks change it
 * and reopen. Each build asks the recap service for the current season and draws only the back
 * button when there is nothing to show.
 */
package net.lorletix.battlepass.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.notify.RecapService;
import net.lorletix.battlepass.season.Season;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Il riepilogo di una stagione: tier, ranking, sfide, statistiche, con l'archivio cliccabile. */
public final class RecapMenu extends Menu {

    /**
     * Kept in the order returned by seasons().all(), filtered to the seasons the viewer played.
     */
    private final List<Season> seasons = new ArrayList<>();
    private int index;

    public RecapMenu(BattlePassCore core, Player viewer, Season season) {
        super(core, viewer);
        // The flush runs before the played() queries below, so the row counts are taken after it.
        core.passes().flush();
        // L'archivio mostra solo le stagioni a cui il giocatore ha partecipato.
        for (Season candidate : core.seasons().all()) {
            if (played(candidate)) seasons.add(candidate);
        }
        // If the viewer played nothing, the requested season is still listed on its own.
        if (seasons.isEmpty() && season != null) seasons.add(season);
        // If the requested season is absent or null, index stays 0 and the first listed season is
        // shown.
        for (int i = 0; i < seasons.size(); i++) {
            if (season != null && seasons.get(i).id().equals(season.id())) {
                index = i;
                break;
            }
        }
    }

    /**
     * Counts pass rows matching the viewer's UUID and the season id, with both passed as bound
     * parameters.
     */
    private boolean played(Season season) {
        return core.database().count("SELECT COUNT(*) FROM " + core.database().tPass
                + " WHERE uuid = ? AND season = ?", viewer.getUniqueId().toString(), season.id()) > 0;
    }

    /**
     * Clamps index the same way as the other menus; it returns null only when the list is empty.
     */
    private Season current() {
        if (seasons.isEmpty()) return null;
        return seasons.get(Math.max(0, Math.min(index, seasons.size() - 1)));
    }

    @Override
    protected Component title() {
        Season season = current();
        return text("recap.menu.title", "season", season == null ? "-" : core.messages().plain(core.messages().parse(season.display())));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Season season = current();
        // With no season there is only a placeholder and the button at 49, the centre of the
        // bottom row.
        if (season == null) {
            set(22, ItemBuilder.of(Material.COBWEB)
                    .name(text("recap.menu.empty.title"))
                    .lore(lore("recap.menu.empty.lore"))
                    .hideAll().build());
            back(49);
            return;
        }
        RecapService.Recap recap = core.recap().build(viewer.getUniqueId(), season);
        // A null recap leaves just the frame and the back button.
        if (recap == null) {
            back(49);
            return;
        }
        card(season, recap);
        numbers(recap);
        statistics(recap);
        archive();
        back(49);
    }

    private void card(Season season, RecapService.Recap recap) {
        List<Component> lines = new ArrayList<>();
        for (String line : season.description()) lines.add(mini(line));
        lines.add(Component.empty());
        // percent uses integer division, so tier 7 of 30 gives 23. A max tier of zero or less
        // gives 0 instead of dividing by zero. A tier at or above max marks the card complete and
        // makes it glow, which includes tier 0 of max 0.
        lines.addAll(lore("recap.menu.card",
                "player", viewer.getName(),
                "tier", String.valueOf(recap.tier()),
                "max", String.valueOf(recap.maxTier()),
                "percent", String.valueOf(recap.maxTier() <= 0 ? 0 : recap.tier() * 100 / recap.maxTier()),
                "bar", NumberUtil.bar(recap.maxTier() <= 0 ? 0 : (double) recap.tier() / recap.maxTier(),
                        core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty()),
                "complete", recap.tier() >= recap.maxTier() ? "*" : ""));
        set(4, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(mini(season.display()))
                .lore(lines)
                .glow(recap.tier() >= recap.maxTier())
                .hideAll().build());
    }

    /**
     * Four badges across row 2, in slots 19, 21, 23 and 25, each pairing two related figures.
     */
    private void numbers(RecapService.Recap recap) {
        set(19, badge(Material.EXPERIENCE_BOTTLE, "recap.menu.xp", "xp", NumberUtil.format(recap.xp(), locale())));
        set(21, badge(Material.GOLD_INGOT, "recap.menu.place",
                "place", String.valueOf(recap.place()), "participants", String.valueOf(recap.participants())));
        set(23, badge(Material.WRITABLE_BOOK, "recap.menu.quests",
                "quests", String.valueOf(recap.questsDone()), "rewards", String.valueOf(recap.rewardsClaimed())));
        set(25, badge(Material.CLOCK, "recap.menu.streak",
                "streak", String.valueOf(recap.bestStreak()), "coins", NumberUtil.format(recap.coinsEarned(), locale())));
    }

    /**
     * The same placeholders feed both the key.title name and the key.lore lines.
     */
    private ItemStack badge(Material material, String key, Object... placeholders) {
        return ItemBuilder.of(material)
                .name(text(key + ".title", placeholders))
                .lore(lore(key + ".lore", placeholders))
                .hideAll().build();
    }

    private void statistics(RecapService.Recap recap) {
        List<Component> lines = new ArrayList<>();
        int shown = 0;
        for (Map.Entry<String, Long> entry : recap.stats().entrySet()) {
            // The post-increment lets exactly 12 entries through, taken in the map's iteration
            // order.
            if (shown++ >= 12) break;
            // Uses the localized stat name if present, otherwise the key with underscores as
            // spaces.
            String name = core.messages().rawOrNull(core.messages().localeTagOf(viewer), "stat." + entry.getKey());
            lines.add(text("recap.menu.stat-line",
                    "stat", MessageService.markup(name == null ? entry.getKey().replace('_', ' ') : name),
                    "value", NumberUtil.format(entry.getValue(), locale())));
        }
        // With no stats, the book shows the no-stats lore instead.
        if (lines.isEmpty()) lines.addAll(lore("recap.menu.no-stats"));
        set(31, ItemBuilder.of(Material.BOOK).name(text("recap.menu.stats.title")).lore(lines).hideAll().build());
    }

    private void archive() {
        // The archive appears only when there are at least two seasons to switch between.
        if (seasons.size() <= 1) return;
        int[] row = Slots.row(5);
        // Up to six seasons fill row indices 1–3 and 5–7, which leaves index 4 of the row unused
        // by the archive. The back button is placed at slot 49.
        for (int i = 0; i < seasons.size() && i < 6; i++) {
            Season season = seasons.get(i);
            boolean active = i == index;
            int target = i;
            set(row[i < 3 ? i + 1 : i + 2], ItemBuilder.of(active ? Material.FILLED_MAP : Material.MAP)
                    .name(mini(season.display()))
                    .lore(lore("recap.menu.archive",
                            "id", season.id(),
                            "current", core.seasons().activeId().equals(season.id()) ? "*" : ""))
                    .glow(active)
                    .hideAll().build(), event -> {
                // Clicking the season already shown is ignored; otherwise the index is moved and
                // the menu reopened.
                if (active) return;
                index = target;
                page();
                reopen();
            });
        }
    }

    /**
     * With no parent menu, the button shows as a close barrier; either way the click calls back().
     */
    private void back(int slot) {
        set(slot, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back"))
                .hideAll().build(), event -> {
            click();
            back();
        });
    }
}
