/*
 * Shows a paged admin list of online players. Each entry shows the player's pass tier, XP,
 * prestige, owned tracks, coin balance, pending rewards and claimable quests. The list is filled
 * from the server's online players at construction and again on every page change, so players who
 * join or leave show up on the next page turn. Clicking an entry opens that player's admin menu
 * with this list as its parent.
 */
package net.lorletix.battlepass.gui.admin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.progress.PlayerPass;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class AdminPlayerListMenu extends PaginatedMenu {
    private final ShadowBattlePassPlugin plugin;

    /**
     * Mutable and replaced in place, so total and drawEntry always read the latest fill.
     */
    private final List<Player> players = new ArrayList<>();

    public AdminPlayerListMenu(BattlePassCore core, Player viewer, ShadowBattlePassPlugin plugin) {
        super(core, viewer);
        this.plugin = plugin;
        // This fill also sizes the title count, which is computed from the same list.
        this.players.addAll(Bukkit.getOnlinePlayers());
    }

    @Override
    protected Component title() {
        return this.text("admin.players.menu-title", "count", String.valueOf(this.players.size()));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return this.players.size();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void onPageChanged() {
        // Clearing before adding keeps each online player in the list once when the page changes.
        this.players.clear();
        this.players.addAll(Bukkit.getOnlinePlayers());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Player target = this.players.get(index);
        // The pass is looked up by UUID for each entry as it is drawn.
        PlayerPass pass = this.core.passes().of(target.getUniqueId());
        this.set(slot, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(target)
                .name(this.text("admin.players.entry", "player", target.getName()))
                .lore(this.lore("admin.players.entry-lore",
                        "tier", String.valueOf(pass.tier()),
                        "xp", NumberUtil.format(pass.xp(), this.locale()),
                        "prestige", String.valueOf(pass.prestige()),
                        "tracks", pass.tracks().isEmpty() ? "-" : String.join(", ", pass.tracks()),
                        "coins", NumberUtil.format(this.core.wallet().balance(target.getUniqueId()), this.locale()),
                        "pending", String.valueOf(this.core.passes().pendingCount(target)),
                        "quests", String.valueOf(this.core.quests().claimableCount(target))))
                .hideAll().build(), event -> {
            this.click();
            // The target is the player captured when the entry was drawn, and it is passed to the
            // player menu along with the plugin.
            this.openLater(new AdminPlayerMenu(this.core, this.viewer, target, this.plugin).parent(this));
        });
    }
}
