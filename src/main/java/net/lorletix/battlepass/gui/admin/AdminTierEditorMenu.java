package net.lorletix.battlepass.gui.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.util.ItemWriter;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.reward.RewardType;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The in-menu tier editor. It edits the rewards of a single tier, one track at a time,
 * and writes them back to the season file.
 *
 * <p>Switch track at the top. Switching saves what you have placed and reloads, so
 * nothing is lost between the two.
 *
 * <p>Only plain item rewards go in the grid. Every other reward is <strong>preserved,
 * not deleted</strong>: it is listed on the paper item and written back along with the
 * grid on every save, unless it is explicitly cleared.
 *
 * <p>{@code add line} takes the same reward line the season file takes, so anything
 * added here reads exactly like it was typed there.
 */
public final class AdminTierEditorMenu extends Menu {

    /** The reward grid: the four rows between header and footer. */
    private static final int[] GRID = Slots.parse("9-44");

    private final Season season;
    private final int tierIndex;
    private final List<Track> tracks;

    private int trackIndex;

    /**
     * Rewards this editor cannot show as an item, kept so they survive the next save.
     */
    private final List<Object> preserved = new ArrayList<>();

    /** Whether the grid has already been written, so closing does not write it again. */
    private boolean saved;

    public AdminTierEditorMenu(BattlePassCore core, Player viewer, Season season, int tierIndex) {
        this(core, viewer, season, tierIndex, 0);
    }

    public AdminTierEditorMenu(BattlePassCore core, Player viewer, Season season, int tierIndex, int trackIndex) {
        super(core, viewer);
        this.season = season;
        this.tierIndex = tierIndex;
        this.tracks = season.orderedTracks();
        // A negative index falls back to the first track. An index past the end is clamped when
        // read, so it is never stored in range.
        this.trackIndex = Math.max(0, trackIndex);
    }

    private Track track() {
        // Needs at least one track. For example, index 4 with three tracks reads the last track,
        // index 2.
        return tracks.get(Math.max(0, Math.min(trackIndex, tracks.size() - 1)));
    }

    @Override
    protected Component title() {
        return text("admin.editor.title", "tier", String.valueOf(tierIndex),
                "track", core.messages().plain(core.messages().parse(track().display())));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public boolean allowsItemMovement(int rawSlot) {
        // Must match GRID (9-44). Slots outside it are header and footer buttons that must not be
        // taken.
        return rawSlot >= 9 && rawSlot <= 44;
    }

    /** Items may be inserted from the player's own inventory. */
    @Override
    public boolean allowsExternalInsert() {
        return true;
    }

    @Override
    protected void build() {
        Tier tier = season.tier(tierIndex);
        if (tier == null) {
            // The tier no longer exists. Nothing to edit.
            close();
            return;
        }
        header(tier);
        grid(tier);
        footer(tier);
    }

    private void header(Tier tier) {
        paint(Slots.row(0), Material.BLACK_STAINED_GLASS_PANE);
        paint(Slots.row(5), Material.BLACK_STAINED_GLASS_PANE);

        set(0, ItemBuilder.of(Material.EXPERIENCE_BOTTLE)
                .name(text("admin.editor.tier.title", "tier", String.valueOf(tierIndex)))
                .lore(lore("admin.editor.tier.lore",
                        "step", NumberUtil.format(tier.xpStep(), locale()),
                        "total", NumberUtil.format(tier.xpTotal(), locale())))
                .hideAll().build(), event ->
                        core.input().askNumber(viewer, "admin.editor.ask-xp", value -> {
                            writeXp(value);
                            core.messages().send(viewer, "admin.editor.xp-set",
                                    "tier", String.valueOf(tierIndex), "xp", String.valueOf(value));
                            reload();
                        }, () -> reload(), "tier", String.valueOf(tierIndex)));

        // Only the first six tracks get a button, in slots 2 to 7. Further tracks cannot be
        // selected from here.
        for (int i = 0; i < tracks.size() && i < 6; i++) {
            Track candidate = tracks.get(i);
            boolean active = i == trackIndex;
            // Copied so the click handler captures this iteration's value.
            int index = i;
            set(2 + i, ItemBuilder.of(candidate.icon())
                    .name(mini(candidate.display()))
                    .lore(lore("admin.editor.track.lore",
                            "count", String.valueOf(season.tier(tierIndex) == null
                                    ? 0 : season.tier(tierIndex).rewards(candidate.id()).size())))
                    .glow(active).hideAll().build(), event -> {
                // Clicking the current track neither saves nor reloads.
                if (active) {
                    return;
                }
                // Keep what is placed before leaving, or it is gone.
                saveGrid();
                page();
                reload(index);
            });
        }
    }

    private void grid(Tier tier) {
        // Cleared on every build so a rebuild does not list the same reward twice.
        preserved.clear();
        List<Reward> rewards = tier.rewards(track().id());
        int slot = 0;
        for (Reward reward : rewards) {
            // Only 36 grid slots exist. A 37th item, or an item reward with no item, lands in
            // preserved and is still written back.
            if (reward.type() == RewardType.ITEM && reward.item() != null && slot < GRID.length) {
                set(GRID[slot++], reward.item().build(core, viewer));
                continue;
            }
            // Not an item the player could place. Keep it, and say so.
            preserved.add(reward);
        }
    }

    private void footer(Tier tier) {
        set(45, ItemBuilder.of(Material.LIME_CONCRETE)
                .name(text("admin.editor.save.title"))
                .lore(lore("admin.editor.save.lore")).hideAll().build(), event -> {
            saveGrid();
            // Stops onClose from writing the grid a second time.
            saved = true;
            bigSuccess();
            core.messages().send(viewer, "admin.editor.saved",
                    "tier", String.valueOf(tierIndex),
                    "track", core.messages().plain(core.messages().parse(track().display())));
            reload();
        });

        set(46, ItemBuilder.of(Material.COMMAND_BLOCK)
                .name(text("admin.editor.add-line.title"))
                .lore(lore("admin.editor.add-line.lore")).hideAll().build(), event ->
                        core.input().ask(viewer, "admin.editor.ask-line", answer -> {

                            // Check it parses before it is written, so a typo cannot
                            // become a reward that quietly does nothing.
                            Reward parsed = Reward.parse(core, answer, "editor");
                            // Nothing is written for a line that does not parse.
                            if (parsed == null) {
                                core.messages().send(viewer, "admin.editor.bad-line", "line", answer);
                                reload();
                                return;
                            }
                            // Written after the grid items and the preserved rewards, so the new
                            // line ends up last.
                            saveGrid(List.of(answer));        // keep what is placed, then append
                            core.messages().send(viewer, "admin.editor.line-added", "line", answer);
                            reload();
                        }, () -> reload()));

        // The rewards the grid cannot show. Listed so they are obviously not lost.
        List<Component> otherLines = new ArrayList<>();
        for (Object other : preserved) {
            // Only Reward entries are listed and written back.
            if (other instanceof Reward r) {
                otherLines.add(core.rewards().describe(viewer, r));
            }
        }
        if (otherLines.isEmpty()) {
            otherLines.addAll(lore("admin.editor.other.empty"));
        }
        set(47, ItemBuilder.of(Material.PAPER)
                .name(text("admin.editor.other.title", "count", String.valueOf(preserved.size())))
                .lore(otherLines).hideAll().build(), event -> {
            // There is nothing to clear, so no file write happens.
            if (preserved.isEmpty()) {
                error();
                return;
            }
            // Save the grid without the preserved rewards, which removes them from the file.
            saveGrid(List.of(), true);
            core.messages().send(viewer, "admin.editor.other-cleared");
            reload();
        });

        set(52, ItemBuilder.of(Material.BOOK)
                .name(text("admin.editor.help.title"))
                .lore(lore("admin.editor.help.lore")).hideAll().build());

        set(53, ItemBuilder.of(Material.OAK_DOOR)
                .name(text("common.back"))
                .lore(lore("admin.editor.back.lore")).hideAll().build(), event -> {
            // The back button saves first and marks saved, so the close that follows does not save
            // again.
            saveGrid();
            saved = true;
            click();
            back();
        });
    }

    /** Write the grid back to the season file. */
    private void saveGrid() {
        saveGrid(List.of(), false);
    }

    private void saveGrid(List<String> extraLines) {
        saveGrid(extraLines, false);
    }

    private void saveGrid(List<String> extraLines, boolean dropPreserved) {
        ConfigFile file = core.configs().get(season.fileId());
        // Without the file nothing is written, and preserved stays in memory only.
        if (file == null) {
            core.messages().send(viewer, "admin.editor.no-file", "file", season.fileId());
            return;
        }

        List<Object> written = new ArrayList<>();
        for (int slot : GRID) {
            ItemStack item = getInventory().getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Items that give no entry are left out of the file.
            Object entry = ItemWriter.asRewardEntry(item, core.items().identify(item));
            if (entry != null) {
                written.add(entry);
            }
        }

        // Order in the file after any save: grid items in slot order, then preserved rewards, then
        // extra lines. Non-item rewards therefore move after the items.
        if (!dropPreserved) {
            // Put back what the grid cannot show.
            for (Object other : preserved) {
                if (other instanceof Reward r) {
                    written.add(reencode(r));
                }
            }
        }
        written.addAll(extraLines);

        // For example, tier 3 on track "premium" gives "season.rewards.3.premium".
        String path = "season.rewards." + tierIndex + "." + track().id();
        // An empty track is written as null, not as an empty list.
        file.set(path, written.isEmpty() ? null : written);
        file.save();
    }

    /** Rewrite a preserved reward in the season file's format: a line, or a map for structured ones. */
    private Object reencode(Reward reward) {
        return switch (reward.type()) {
            case ITEM -> {
                ItemStack item = reward.item() == null ? null : reward.item().build(core, viewer);
                // An item that cannot be rebuilt still keeps its type, as a bare "item:".
                yield item == null ? "item:" : ItemWriter.asRewardEntry(item, core.items().identify(item));
            }
            case MONEY -> "money: " + trim(reward.amount())
                    + (reward.text() == null ? "" : " " + reward.text());
            case COINS -> "coins: " + trim(reward.amount());
            case XP -> "xp: " + trim(reward.amount());
            case VANILLA_XP -> "vanilla-xp: " + trim(reward.amount());
            // The cast drops any fraction, for example 2.0 writes "tier: 2".
            case TIER -> "tier: " + (int) reward.amount();
            case REROLL -> "reroll: " + (int) reward.amount();
            case PERMISSION -> "permission: " + reward.text()
                    + (reward.durationMillis() > 0 ? " " + reward.durationMillis() / 1000 + "s" : "");
            case CRATE_KEY -> "crate: " + reward.text() + " " + (int) reward.amount();
            case BOOSTER -> "booster: " + trim(reward.amount())
                    + (reward.durationMillis() > 0 ? " " + reward.durationMillis() / 1000 + "s" : "");
            case MESSAGE -> "message: " + reward.text();
            case BROADCAST -> "broadcast: " + reward.text();
            case TITLE -> "title: " + reward.text();
            case SOUND -> "sound: " + reward.text();
            // A null text writes "firework: " with nothing after it.
            case FIREWORK -> "firework: " + (reward.text() == null ? "" : reward.text());
            case EFFECT -> "effect: " + reward.text();
            case COMMAND -> {
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("type", "COMMAND");
                line.put("commands", reward.lines());
                yield line;
            }
            // Anything else is written back as a map, with its children as options.
            default -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("type", reward.type().name());
                if (reward.display() != null) {
                    map.put("display", reward.display());
                }
                // A picks value of 1 or less is not written.
                if (reward.picks() > 1) {
                    map.put("picks", reward.picks());
                }
                List<Object> children = new ArrayList<>();
                for (Reward child : reward.children()) {
                    children.add(reencode(child));
                }
                if (!children.isEmpty()) {
                    map.put("options", children);
                }
                yield map;
            }
        };
    }

    private static String trim(double value) {
        // Whole values lose the decimal point, for example 5.0 gives "5" and 2.5 stays "2.5".
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void writeXp(long value) {
        ConfigFile file = core.configs().get(season.fileId());
        if (file == null) {
            return;
        }
        // Stored XP is at least 1, so 0 or a negative answer writes 1.
        file.set("season.tiers.overrides." + tierIndex, Math.max(1, value));
        file.save();
    }

    /** Reload the configs and reopen the editor on the fresh season. */
    private void reload() {
        reload(trackIndex);
    }

    private void reload(int wantedTrack) {
        // Marked saved so the close that comes with reopening does not write this grid again. That
        // includes the cancel path, which has not saved.
        saved = true;
        // Files reload before seasons, so the season is rebuilt from what was just saved.
        core.configs().load();
        core.seasons().load();

        Season updated = core.seasons().get(season.id());
        // The season no longer exists after reload, so there is nothing to reopen.
        if (updated == null) {
            close();
            return;
        }
        // Taken now so the reopened editor's back button leads to the same menu.
        Menu back = parent();
        // The reopen is deferred through the scheduler with a delay of 2, not run inside the
        // current handler.
        core.scheduler().entityLater(viewer, () ->
                new AdminTierEditorMenu(core, viewer, updated, tierIndex, wantedTrack)
                        .parent(back).open(), 2L);
    }

    /**
     * Closing without saving must not lose the player's work. Save on the way out.
     *
     * <p>A failure while saving here is reported, not rethrown.
     */
    @Override
    public void onClose() {
        if (saved) {
            return;
        }
        // Set before saving, so a failing save is reported once and not retried on the next close.
        saved = true;
        try {
            saveGrid();
        } catch (Exception e) {
            core.errors().report(e, "tier editor autosave");
        }
    }
}
