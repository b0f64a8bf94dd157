/*
 * Shows each child option of a reward in the inner slots of a framed menu, and hands the clicked
 * option to a callback. The picked flag ties the click handler to onClose. The first click sets
 * it, closes the menu and schedules the callback. Any close before a pick schedules a reopen,
 * provided the viewer is still online and still hasn't picked.
 */
package net.lorletix.battlepass.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Picker di una ricompensa a scelta: i children sono le opzioni. */
public final class ChoiceMenu extends Menu {

    private final Reward reward;
    private final Consumer<Reward> onPicked;
    /**
     * Set once by the first click and never cleared. It blocks repeat picks and stops the reopen
     * loop.
     */
    private boolean picked;

    public ChoiceMenu(BattlePassCore core, Player viewer, Reward reward, Consumer<Reward> onPicked) {
        super(core, viewer);
        this.reward = reward;
        this.onPicked = onPicked;
    }

    @Override
    protected Component title() {
        return reward.display() != null ? mini(reward.display()) : text("choice.title");
    }

    @Override
    protected int rows() {
        int options = reward.children().size();
        // The row count is two frame rows plus one row per seven options, clamped between 3 and 6.
        // For example, 10 options gives ceil(10/7) = 2, so 4 rows. Zero options still gives 3
        // rows, and 40 options caps at 6.
        return Math.max(3, Math.min(6, 2 + (int) Math.ceil(options / 7d)));
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        List<Reward> options = reward.children();
        int[] slots = Slots.inner(rows());
        // Options beyond the number of inner slots for the chosen row count are not shown and
        // cannot be picked.
        for (int i = 0; i < options.size() && i < slots.length; i++) {
            Reward option = options.get(i);
            List<Component> lines = new ArrayList<>(core.rewards().preview(viewer, List.of(option)));
            lines.add(Component.empty());
            lines.addAll(lore("choice.option.lore"));
            set(slots[i], ItemBuilder.copy(core.rewards().icon(viewer, List.of(option)))
                    .name(option.display() != null ? mini(option.display())
                            : core.rewards().describe(viewer, option))
                    .lore(lines).hideAll().build(), event -> {
                // This guards against a second click being handled before the close takes effect.
                if (picked) return;
                picked = true;
                bigSuccess();
                close();
                // The callback is deferred to a later scheduler run for this viewer, so it happens
                // after the menu has closed. A null callback only closes the menu.
                if (onPicked != null) core.scheduler().entityLater(viewer, () -> onPicked.accept(option), 2L);
            });
        }
    }

    @Override
    public void onClose() {
        // Non puo' chiudere senza scegliere: riapre il menu dopo un breve ritardo.
        if (picked) return;
        // picked is checked again when the task runs, because the viewer may have picked or logged
        // out during the delay.
        core.scheduler().entityLater(viewer, () -> {
            if (!picked && viewer.isOnline()) open();
        }, 5L);
    }
}
