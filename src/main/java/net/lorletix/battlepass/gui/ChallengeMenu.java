/*
 * Builds a six-row view of the first running community challenge. It shows the challenge
 * definition and live progress at slot 4, the participant and placement rewards at slot 22, and up
 * to seven top contributors across slots 37 to 43. When nothing is running, slot 22 holds a
 * placeholder and row four lists challenge definitions instead. build draws everything in one
 * pass, and each of its three exit paths ends by placing the back door at slot 49.
 */
package net.lorletix.battlepass.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class ChallengeMenu extends Menu {

    public ChallengeMenu(BattlePassCore core, Player viewer) { super(core, viewer); }

    @Override protected Component title() { return text("challenge.menu.title"); }
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);

        // Only the first running challenge is displayed. Any further entries in the list are
        // ignored here.
        List<ChallengeService.Live> running = core.challenges().running();
        if (running.isEmpty()) {
            set(22, ItemBuilder.of(Material.COBWEB).name(text("challenge.menu.none.title"))
                    .lore(lore("challenge.menu.none.lore")).hideAll().build());
            // With no live challenge, the known definitions are shown as a preview, using only
            // their static goal and schedule.
            drawUpcoming();
            back(49);
            return;
        }
        ChallengeService.Live live = running.get(0);
        ChallengeService.Challenge definition = core.challenges().definition(live.id());
        // A live challenge whose definition can't be resolved gets only the frame and the back
        // door. No progress, reward or ranking items are drawn.
        if (definition == null) { back(49); return; }

        List<Component> lines = new ArrayList<>();
        for (String raw : definition.description()) lines.add(mini(raw));
        lines.add(Component.empty());
        // The percent is truncated, not rounded. For example, a ratio of 0.457 gives 45.7, which
        // casts to 45. The same ratio also drives the text bar, whose length and characters come
        // from settings.
        lines.addAll(lore("challenge.menu.lore",
                "progress", NumberUtil.format(live.progress(), locale()),
                "goal", NumberUtil.format(live.goal(), locale()),
                "percent", String.valueOf((int) (live.ratio() * 100)),
                "bar", NumberUtil.bar(live.ratio(), core.settings().barLength(),
                        core.settings().barFull(), core.settings().barEmpty()),
                "time", TimeUtil.until(live.endsAt()),
                "mine", NumberUtil.format(live.contribution(viewer.getUniqueId()), locale())));

        set(4, ItemBuilder.of(definition.icon())
                .name(mini(definition.display()))
                .lore(lines).glow(true).hideAll().build());

        // === comune a tutti ===
        List<Component> commonLines = new ArrayList<>();
        // Participant rewards are headed by the minimum contribution needed to qualify for them.
        commonLines.add(text("challenge.menu.participant-header",
                "min", NumberUtil.format(definition.minContribution(), locale())));
        commonLines.addAll(core.rewards().preview(viewer, definition.participantRewards()));
        // The placement section is added only when the definition has top rewards.
        if (!definition.topRewards().isEmpty()) {
            commonLines.add(Component.empty());
            commonLines.add(text("challenge.menu.top-header"));
            // Places are listed in the map's own iteration order. The rewards for each place are
            // looked up again by that entry's key.
            for (var entry : definition.topRewards().entrySet()) {
                commonLines.add(text("challenge.menu.top-entry", "place", String.valueOf(entry.getKey())));
                commonLines.addAll(core.rewards().preview(viewer, definition.topRewards().get(entry.getKey())));
            }
        }
        set(22, ItemBuilder.of(Material.CHEST).name(text("challenge.menu.rewards"))
                .lore(commonLines).hideAll().build());

        // The ranking is drawn after slot 22, so it only adds the contributor heads on row five.
        ranking(live);
        back(49);
    }

    private void ranking(ChallengeService.Live live) {
        // At most seven contributors are requested, which matches the seven podium slots below.
        List<Map.Entry<UUID, Long>> top = core.challenges().ranking(live.id(), 7);
        // podio dentro il riquadro, niente slot d'angolo
        int[] podium = {37, 38, 39, 40, 41, 42, 43};
        // The loop is bounded by both lengths, so a shorter ranking leaves the later podium slots
        // as frame.
        for (int i = 0; i < top.size() && i < podium.length; i++) {
            Map.Entry<UUID, Long> entry = top.get(i);
            // The resolved name is used both as the skull owner and in the item title.
            String name = nameOf(entry.getKey());
            set(podium[i], ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(name)
                    .badge(i + 1)
                    .name(text("challenge.menu.contributor", "place", String.valueOf(i + 1), "player", name))
                    .lore(lore("challenge.menu.contributor-lore", "amount",
                            NumberUtil.format(entry.getValue(), locale())))
                    .glow(entry.getKey().equals(viewer.getUniqueId()))
                    .hideAll().build());
        }
    }

    /**
     * Resolves a display name, preferring an online player and then the offline record.
     */
    private String nameOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // With no known name, the first eight characters of the UUID string are shown, which is
        // its first hex group.
        return offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
    }

    private void drawUpcoming() {
        int slot = 28;
        for (ChallengeService.Challenge definition : core.challenges().all().values()) {
            // The slot cursor runs from 28 to 34, so at most seven definitions appear, in the
            // order of the all() map.
            if (slot > 34) break;
            List<Component> lines = new ArrayList<>();
            for (String raw : definition.description()) lines.add(mini(raw));
            lines.add(Component.empty());
            // A definition with no fixed start shows "-" in place of its at value.
            lines.addAll(lore("challenge.menu.upcoming-lore",
                    "goal", NumberUtil.format(definition.goal(), locale()),
                    "period", definition.period(),
                    "at", definition.at() == null ? "-" : definition.at().toString()));
            set(slot++, ItemBuilder.of(definition.icon()).name(mini(definition.display())).lore(lines).hideAll().build());
        }
    }

    /**
     * The back door plays the click sound before navigating back.
     */
    private void back(int slot) {
        set(slot, ItemBuilder.of(Material.OAK_DOOR).name(text("common.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }
}
