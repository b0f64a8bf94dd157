/*
 * Shows a paginated ranking for one board at a time, chosen from four boards. The constructor
 * refreshes stale leaderboard data and loads rows for the "xp" board. total and drawEntry read
 * that cached rows list, and decorate adds a board selector on the top row plus the viewer's own
 * position at the bottom centre. Picking another board resets to the first page, reloads rows and
 * reopens the menu, and the title shows the current board's localized name.
 */
package net.lorletix.battlepass.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.MenuLayout;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.leaderboard.LeaderboardService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Classifica paginata: xp, missioni, streak e coin si sfogliano su piu' pagine. */
public final class LeaderboardMenu extends PaginatedMenu {

    /**
     * BOARDS and ICONS are parallel by index, so each board id uses the icon at the same position.
     */
    private static final String[] BOARDS = {"xp", "quests", "streak", "coins"};
    private static final Material[] ICONS = {Material.EXPERIENCE_BOTTLE, Material.WRITABLE_BOOK,
            Material.CLOCK, Material.SUNFLOWER};

    private final MenuLayout layout;
    /**
     * The board whose rows are cached in rows, and the one marked active in the selector.
     */
    private String board = "xp";
    private List<LeaderboardService.Row> rows;

    public LeaderboardMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("leaderboard"), core.messages(), "leaderboard");
        // A stale leaderboard is refreshed before the first load, so the initial rows reflect
        // current data.
        core.leaderboard().refreshIfStale();
        reload();
    }

    private void reload() {
        // The number of rows fetched comes from settings, and it is also the total the pagination
        // works from.
        rows = core.leaderboard().top(board, core.settings().leaderboardSize());
    }

    @Override
    protected Component title() {
        return layout.component("title",
                "<gradient:#FFD54F:#F57F17><bold>Classifica</bold></gradient> <dark_gray>| <gray><board>",
                "board", boardName(board));
    }

    private MessageService.Markup boardName(String id) {
        String raw = core.messages().rawOrNull(core.messages().localeTagOf(viewer), "leaderboard.board." + id);
        // Without a translation, the raw board id is shown as its name.
        return MessageService.markup(raw == null ? id : raw);
    }

    @Override protected int rows() { return layout.rows("rows", 6); }
    @Override protected int total() { return rows.size(); }
    @Override protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB).name(text("leaderboard.empty.title"))
                .lore(lore("leaderboard.empty.lore")).hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        // The row's place drives both the title key and the badge. The badge caps at 64, so place
        // 120 shows 64.
        var row = rows.get(index);
        boolean me = row.player().equals(viewer.getUniqueId());
        // Places 1 to 3 get their own title keys, and every other place shares one.
        String titleKey = switch (row.place()) {
            case 1 -> "leaderboard.entry.first";
            case 2 -> "leaderboard.entry.second";
            case 3 -> "leaderboard.entry.third";
            default -> "leaderboard.entry.other";
        };
        set(slot, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(row.name())
                .badge(Math.min(64, row.place()))
                .name(text(titleKey, "place", String.valueOf(row.place()), "player", row.name()))
                .lore(lore("leaderboard.entry.lore",
                        "place", String.valueOf(row.place()), "player", row.name(),
                        "value", NumberUtil.format(row.value(), locale()),
                        "tier", String.valueOf(row.tier()), "board", boardName(board)))
                .glow(me).hideAll().build());
    }

    @Override
    protected void decorate() {
        // selettore dei leaderboard nella riga informativa
        int[] headSlots = Slots.row(0);
        // Selector buttons start at index 2 of the top row, so the four boards take head slots 2
        // to 5.
        for (int i = 0; i < BOARDS.length && i < headSlots.length; i++) {
            String id = BOARDS[i];
            boolean active = id.equals(board);
            set(headSlots[i + 2], ItemBuilder.of(ICONS[i])
                    .name(text("leaderboard.board-button", "board", boardName(id)))
                    .lore(lore("leaderboard.board-lore." + id))
                    .glow(active).hideAll().build(), event -> {
                // Clicking the board already shown does nothing.
                if (active) return;
                board = id;
                // The page is reset to the first page so a page index from the previous board
                // can't point past the new board's rows.
                page = 0;
                reload();
                // The page redraw and reopen run only after reload, so they see the new board's
                // rows and title.
                page();
                reopen();
            });
        }
        // la tua posizione esatta, anche oltre la cima
        int place = core.leaderboard().exactPlace(viewer.getUniqueId());
        set((rows() - 1) * 9 + 4, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(viewer)
                .name(text("leaderboard.you.title", "place", String.valueOf(place)))
                .lore(lore("leaderboard.you.lore",
                        "place", String.valueOf(place),
                        "participants", String.valueOf(core.leaderboard().participants()),
                        "tier", String.valueOf(core.passes().of(viewer.getUniqueId()).tier())))
                .glow(true).hideAll().build(), event -> { click(); back(); });
    }
}
