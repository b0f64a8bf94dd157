package net.lorletix.battlepass.core.gui;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A menu listing {@link #total()} entries over pages: frame, one page of entries on
 * {@link #contentSlots()}, previous/next arrows at the corners of the bottom row and a back
 * button in its middle, then {@link #decorate()} for the subclass's own buttons.
 */
public abstract class PaginatedMenu extends Menu {

    /** Current page, 0-based. */
    protected int page;

    protected PaginatedMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
    }

    /** Number of entries. */
    protected abstract int total();

    /** Draws entry {@code index} (0-based over all pages) into {@code slot}. */
    protected abstract void drawEntry(int index, int slot);

    /** Drawn instead of the entries when there are none. */
    protected void drawEmpty() {
    }

    /** Extra buttons, drawn last. */
    protected void decorate() {
    }

    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    /** The slots that receive the entries, in order: inside the frame. */
    protected int[] contentSlots() {
        return Slots.inner(rows());
    }

    /** Run when the arrows change page, before the redraw. */
    protected void onPageChanged() {
    }

    protected int pageSize() {
        return contentSlots().length;
    }

    protected int pages() {
        return Math.max(1, (int) Math.ceil((double) total() / pageSize()));
    }

    @Override
    protected void build() {
        frame(frameMaterial());
        int total = total();
        int pages = pages();
        page = Math.max(0, Math.min(page, pages - 1));
        if (total == 0) {
            drawEmpty();
        } else {
            int[] slots = contentSlots();
            int first = page * slots.length;
            for (int i = 0; i < slots.length && first + i < total; i++) {
                drawEntry(first + i, slots[i]);
            }
        }

        int last = (rows() - 1) * 9;
        if (page > 0) {
            set(last, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.previous", "page", String.valueOf(page), "pages", String.valueOf(pages)))
                    .hideAll().build(), event -> turn(page - 1));
        }
        if (page < pages - 1) {
            set(last + 8, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.next", "page", String.valueOf(page + 2), "pages", String.valueOf(pages)))
                    .hideAll().build(), event -> turn(page + 1));
        }
        set(last + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back"))
                .hideAll().build(), event -> {
            click();
            back();
        });
        decorate();
    }

    /** Titles may show the page, so a page change reopens rather than redraws. */
    private void turn(int to) {
        page = to;
        onPageChanged();
        page();
        reopen();
    }
}
