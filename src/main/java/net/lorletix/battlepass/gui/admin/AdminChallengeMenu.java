/*
 * Shows a paged admin list of every defined challenge. Each entry shows its definition and, while
 * the challenge is running, its live progress and time left. The challenge list is copied once at
 * construction, so indexes stay stable across pages. Live state is read again on every draw, so a
 * refresh after clicking shows the new state. Clicking an entry stops a running challenge or tries
 * to start a stopped one.
 */
package net.lorletix.battlepass.gui.admin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class AdminChallengeMenu extends PaginatedMenu {
    /**
     * A copy of the service's challenge values made when the menu opens; total and drawEntry index
     * into it.
     */
    private final List<ChallengeService.Challenge> challenges;

    public AdminChallengeMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.challenges = new ArrayList<>(core.challenges().all().values());
    }

    @Override
    protected Component title() {
        return this.text("admin.challenges.menu-title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected int total() {
        return this.challenges.size();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void drawEmpty() {
        // Slot 22 is the centre of the five rows and is used when the list is empty.
        this.set(22, ItemBuilder.of(Material.BARRIER).name(this.text("admin.challenges.none.title"))
                .lore(this.lore("admin.challenges.none.lore")).hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        ChallengeService.Challenge challenge = this.challenges.get(index);
        // live is null when the challenge has no live state, so running needs both a non-null
        // value and its running flag.
        ChallengeService.Live live = this.core.challenges().liveOf(challenge.id());
        boolean running = live != null && live.running();
        List<Component> lore = new ArrayList<>();
        for (String line : challenge.description()) lore.add(this.mini(line));
        lore.add(Component.empty());
        // Progress and time left show "-" unless the challenge is running, and "at" shows "-" when
        // the challenge has none.
        lore.addAll(this.lore("admin.challenges.entry",
                "id", challenge.id(), "type", challenge.type().name(),
                "goal", NumberUtil.format(challenge.goal(), this.locale()),
                "duration", TimeUtil.compact(Duration.ofMillis(challenge.durationMillis())),
                "period", challenge.period(),
                "at", challenge.at() == null ? "-" : challenge.at().toString(),
                "auto", challenge.autoStart() ? "*" : "",
                "progress", running ? NumberUtil.format(live.progress(), this.locale()) : "-",
                "time", running ? TimeUtil.until(live.endsAt()) : "-"));
        lore.add(Component.empty());
        // The action hint matches what a click will do: stop if running, start otherwise.
        lore.addAll(this.lore(running ? "admin.challenges.stop" : "admin.challenges.start"));
        this.set(slot, ItemBuilder.of(challenge.icon()).name(this.mini(challenge.display())).lore(lore)
                .glow(running).hideAll().build(), event -> {
            // Stopping is treated as always succeeding. Starting can fail, and a failed start
            // plays the error sound and skips the success sound and refresh.
            if (running) {
                this.core.challenges().stop(challenge.id());
                this.core.messages().send(this.viewer, "admin.challenges.stopped", "challenge", challenge.id());
            } else if (this.core.challenges().start(challenge.id())) {
                this.core.messages().send(this.viewer, "admin.challenges.started", "challenge", challenge.id());
            } else {
                this.error();
                return;
            }
            // Only a successful toggle reaches this point, and refresh redraws the entry with its
            // new live state.
            this.success();
            this.refresh();
        });
    }
}
