/*
 * Pages through every loaded season, showing its description and a summary with a computed state.
 * A left click on a non-active season starts it after confirmation. A right click on any season
 * resets it after a confirmation that shows how many stored pass rows it has. While a season is
 * active, the bottom row adds an end button and, if forced() is true, a button that calls
 * clearForced. After each confirmed action a new AdminSeasonMenu with the same parent is opened,
 * so the copied season list and active state are read again.
 */
package net.lorletix.battlepass.gui.admin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.core.gui.ConfirmMenu;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.season.Season;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The season management menu. */
public final class AdminSeasonMenu extends PaginatedMenu {

    /**
     * Kept only to build the replacement menus.
     */
    private final ShadowBattlePassPlugin plugin;
    /**
     * Copied once at construction; changes show up through the fresh instances opened after each
     * action.
     */
    private final List<Season> seasons;

    /**
     * Constructor.
     *
     * @param core
     *            the core
     * @param viewer
     *            the admin
     * @param plugin
     *            the plugin
     */
    public AdminSeasonMenu(BattlePassCore core, Player viewer, ShadowBattlePassPlugin plugin) {
        super(core, viewer);
        this.plugin = plugin;
        this.seasons = new ArrayList<>(core.seasons().all());
    }

    @Override
    protected Component title() {
        return text("admin.season.menu-title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return seasons.size();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.BARRIER)
            .name(text("admin.season.no-files.title"))
            .lore(lore("admin.season.no-files.lore")).hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Season season = seasons.get(index);
        // Reference comparison with the active Season object.
        boolean active = core.seasons().active() == season;
        // Read once, so the state shown for this entry uses a single point in time.
        long now = System.currentTimeMillis();
        List<Component> lore = new ArrayList<>();
        for (String line : season.description()) {
            lore.add(mini(line));
        }
        lore.add(Component.empty());
        lore.addAll(lore("admin.season.entry",
            "id", season.id(), "file", season.fileId(),
            "tiers", String.valueOf(season.maxTier()),
            "tracks", String.valueOf(season.tracks().size()),
            "xp", NumberUtil.format(season.totalXp(), locale()),
            "start", season.startMillis() <= 0 ? "-"
                : TimeUtil.date(season.startMillis(), core.settings().zone(), locale()),
            "end", season.endMillis() <= 0 ? "-"
                : TimeUtil.date(season.endMillis(), core.settings().zone(), locale()),
            "state", state(season, now, active),
            "quests", String.join(", ", season.questPools())));

        set(slot, ItemBuilder.of(active ? Material.LIME_CONCRETE : Material.PAPER)
            .name(mini(season.display())).lore(lore).glow(active).hideAll().build(), e -> {
            // Checked before the active test, so the active season can also be reset.
            if (e.isRightClick()) {
                askReset(season);
                return;
            }
            if (active) {
                error();
                core.messages().send(viewer, "admin.season.already-active");
                return;
            }
            click();
            openLater(new ConfirmMenu(core, viewer,
                text("admin.season.confirm-start", "season", season.id()),
                lore("admin.season.confirm-start-lore", "season", season.id()),
                () -> {
                    core.seasons().start(season.id(), viewer);
                    core.messages().send(viewer, "admin.season.started", "season", season.id());
                    openLater(new AdminSeasonMenu(core, viewer, plugin).parent(parent()));
                },
                () -> openLater(this)));
        });
    }

    /**
     * Precedence is active, then ended, then running ("ready"), then "future"; e.g. a season that
     * is not active, not ended and running is "ready". The label comes from the viewer's locale,
     * and the bare key is used when no message exists.
     */
    private MessageService.Markup state(Season season, long now, boolean active) {
        String key;
        if (active) {
            key = "active";
        } else if (season.ended(now)) {
            key = "ended";
        } else if (season.running(now)) {
            key = "ready";
        } else {
            key = "future";
        }
        String raw = core.messages().rawOrNull(core.messages().localeTagOf(viewer),
            "admin.season.state." + key);
        return MessageService.markup(raw == null ? key : raw);
    }

    private void askReset(Season season) {
        // Counts pass-table rows for this season when the dialog opens. The rows later deleted are
        // reported separately from reset's return value.
        long players = core.database().count(
            "SELECT COUNT(*) FROM " + core.database().tPass + " WHERE season = ?", season.id());
        openLater(new ConfirmMenu(core, viewer,
            text("admin.season.confirm-reset", "season", season.id()),
            lore("admin.season.confirm-reset-lore",
                "season", season.id(), "players", String.valueOf(players)),
            () -> {
                int deleted = core.seasons().reset(season.id());
                core.messages().send(viewer, "admin.season.reset",
                    "season", season.id(), "rows", String.valueOf(deleted));
                openLater(new AdminSeasonMenu(core, viewer, plugin).parent(parent()));
            },
            () -> openLater(this)));
    }

    @Override
    protected void decorate() {
        // With no active season neither bottom-row button is drawn. With six rows the end button
        // sits at slot (6-1)*9+2 = 47 and the auto button at (6-1)*9+6 = 51.
        Season active = core.seasons().active();
        if (active == null) {
            return;
        }
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.REDSTONE_BLOCK)
            .name(text("admin.season.end.title"))
            .lore(lore("admin.season.end.lore", "season", active.id())).hideAll().build(), e -> {
            click();
            openLater(new ConfirmMenu(core, viewer,
                text("admin.season.confirm-end", "season", active.id()),
                lore("admin.season.confirm-end-lore"),
                () -> {
                    // Ends the Season object captured when the menu was drawn.
                    core.seasons().end(active);
                    core.messages().send(viewer, "admin.season.ended", "season", active.id());
                    openLater(new AdminSeasonMenu(core, viewer, plugin).parent(parent()));
                },
                () -> openLater(this)));
        });
        if (core.seasons().forced()) {
            set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.CLOCK)
                .name(text("admin.season.auto.title"))
                .lore(lore("admin.season.auto.lore")).hideAll().build(), e -> {
                // reopen redraws the menu after clearForced, so this button is drawn again only if
                // forced() still reports true.
                core.seasons().clearForced();
                success();
                core.messages().send(viewer, "admin.season.auto-restored");
                reopen();
            });
        }
    }
}
