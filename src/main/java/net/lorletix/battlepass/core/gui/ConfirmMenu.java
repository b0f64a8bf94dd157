/*
 * Shows a three-row framed yes/no screen: the confirm button sits at slot 11, the title item with
 * the lore at 13 and the cancel button at 15. Both buttons go through answer, so this menu object
 * runs at most one of its two actions.
 */
package net.lorletix.battlepass.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A yes/no screen. Confirm closes it and runs the action, once: a second click does nothing.
 * Cancel closes it and runs {@code onCancel} when there is one.
 */
public final class ConfirmMenu extends Menu {

    private final Component title;
    private final List<Component> lore;
    private final Runnable onConfirm;
    private final Runnable onCancel;
    /**
     * Shared by both buttons and never reset, so after either answer neither button does anything.
     */
    private boolean answered;

    public ConfirmMenu(BattlePassCore core, Player viewer, Component title, List<Component> lore,
                       Runnable onConfirm, Runnable onCancel) {
        super(core, viewer);
        this.title = title;
        this.lore = lore;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected Component title() {
        return title;
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        set(11, ItemBuilder.of(Material.LIME_CONCRETE).name(text("confirm.yes")).lore(lore).hideAll().build(),
                event -> answer(onConfirm));
        set(13, ItemBuilder.of(Material.PAPER).name(title).lore(lore).hideAll().build());
        set(15, ItemBuilder.of(Material.RED_CONCRETE).name(text("confirm.no")).hideAll().build(),
                event -> answer(onCancel));
    }

    private void answer(Runnable action) {
        if (answered) return;
        // Set before anything else because close only schedules the closing for the next tick;
        // until then, further clicks still reach this method.
        answered = true;
        click();
        close();
        if (action != null) action.run();
    }
}
