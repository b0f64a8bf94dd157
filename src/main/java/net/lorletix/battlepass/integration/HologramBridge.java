/*
 * Keeps one leaderboard hologram per board. The constructor does not call detect, so every
 * operation is inert until detect has run and found a provider. Board positions live in the boards
 * map and are saved in core.meta() as "world;x;y;z" strings under META plus the board id. load
 * rebuilds the map from those entries and then redraws. Each draw either creates the hologram or
 * updates it in place, under the id PREFIX plus the board id, with lines built from message
 * templates and the board's current top rows.
 */
package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.leaderboard.LeaderboardService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.RegisteredServiceProvider;

/** The leaderboard hologram display.
 * <p>
 * It does not draw anything itself: it calls the HologramService of ShadowBasics
 * through reflection. On a server without ShadowBasics, or with the service
 * switched off, the bridge does nothing and does not complain. */
public final class HologramBridge {

    private static final String SERVICE = "net.lorletix.basics.api.hologram.HologramService";
    /**
     * Added to every board id to form the hologram id this bridge uses in the service.
     */
    private static final String PREFIX = "shadowbattlepass_";
    /**
     * Meta key prefix: for example, board "kills" is saved under "hologram_kills".
     */
    private static final String META = "hologram_";

    private final BattlePassCore core;
    private Object service;
    private Method mCreate;
    private Method mUpdate;
    private Method mRemove;
    private Method mExists;
    private Method mAvailable;
    private String status = "absent";

    /** board id -> place where its hologram is. */
    private final Map<String, Location> boards = new LinkedHashMap<>();

    public HologramBridge(BattlePassCore core) { this.core = core; }

    public void detect() {
        service = null;
        try {
            Class<?> api = Class.forName(SERVICE);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) { status = "absent"; return; }
            service = reg.getProvider();
            Class<?> c = service.getClass();
            mCreate = c.getMethod("create", String.class, Location.class, List.class);
            mUpdate = c.getMethod("update", String.class, List.class);
            mRemove = c.getMethod("remove", String.class);
            mExists = c.getMethod("exists", String.class);
            mAvailable = c.getMethod("isAvailable");
            status = "ShadowBasics";
        } catch (Throwable t) {
            service = null;
            status = "absent";
        }
    }

    /**
     * Also asks the service whether it is switched on, so a present service can still be
     * unavailable.
     */
    public boolean available() {
        if (service == null) return false;
        try { return (Boolean) mAvailable.invoke(service); } catch (Throwable t) { return false; }
    }
    public boolean present() { return service != null; }
    public String status() {
        if (service == null) return status;
        if (!available()) return status + " (no support)";
        // When the service works, the status string gets the number of placed boards in
        // parentheses, and nothing extra when no boards are placed.
        return status + (boards.isEmpty() ? "" : " (" + boards.size() + ")");
    }

    // === BOARD ===

    /** Loads the positions in memory and brings the cards up. */
    public void load() {
        boards.clear();
        // Only boards currently listed by the leaderboard service are restored. A saved entry
        // whose world is not loaded or whose text fails to parse is left out of the map.
        for (String board : core.leaderboard().boards()) {
            String saved = core.meta().get(META + board);
            Location place = decode(saved);
            if (place != null) boards.put(board, place);
        }
        refresh();
    }

    public boolean place(String board, Location where) {
        if (!available() || where == null) return false;
        // Lower-cased with Locale.ROOT, so "Kills" and "kills" refer to the same entry and the
        // same hologram.
        String id = board.toLowerCase(Locale.ROOT);
        boards.put(id, where);
        // The position is saved before drawing, so it survives and is used on the next load even
        // if this draw fails.
        core.meta().set(META + id, encode(where));
        // Erase the old card first: if you move the board, the previous card stays
        // where it was otherwise.
        drop(id);
        return draw(id);
    }

    public boolean remove(String board) {
        String id = board.toLowerCase(Locale.ROOT);
        boards.remove(id);
        // The map entry and the saved meta entry are cleared even when the service is absent. In
        // that case drop returns false.
        core.meta().set(META + id, null);
        return drop(id);
    }

    public Map<String, Location> boards() { return boards; }

    /** Re-draws every hologram with the leaderboard's current standings. */
    public void refresh() {
        if (!available()) return;
        // Each board is drawn on its own. A failing draw is reported and does not stop the
        // remaining boards.
        for (String board : new ArrayList<>(boards.keySet())) draw(board);
    }

    // === DRAWING ===

    private boolean draw(String boardId) {
        Location where = boards.get(boardId);
        // A board whose location has no world is skipped and reports false.
        if (where == null || where.getWorld() == null) return false;
        List<String> lines = lines(boardId);
        String id = PREFIX + boardId;
        try {
            // exists chooses between update and create, so a redraw keeps the same hologram id
            // instead of adding a second hologram.
            boolean exists = (boolean) mExists.invoke(service, id);
            return exists
                ? (boolean) mUpdate.invoke(service, id, lines)
                : (boolean) mCreate.invoke(service, id, where, lines);
        } catch (Throwable t) {
            core.errors().report(t, "hologram " + boardId);
            return false;
        }
    }

    private boolean drop(String boardId) {
        if (service == null) return false;
        try { return (boolean) mRemove.invoke(service, PREFIX + boardId); }
        catch (Throwable t) { return false; }
    }

    /**
     * Uses the default message locale. A missing header, empty or footer template removes that
     * line. A missing line template falls back to the built-in pattern, and a missing title falls
     * back to the raw board id.
     */
    private List<String> lines(String boardId) {
        List<String> out = new ArrayList<>();
        String locale = core.messages().defaultLocale();
        String header = core.messages().rawOrNull(locale, "hologram.header");
        String line = core.messages().rawOrNull(locale, "hologram.line");
        String empty = core.messages().rawOrNull(locale, "hologram.empty");
        String footer = core.messages().rawOrNull(locale, "hologram.footer");
        String title = core.messages().rawOrNull(locale, "leaderboard.board." + boardId);
        if (title == null) title = boardId;

        if (header != null) out.add(header.replace("<board>", title));

        List<LeaderboardService.Row> rows = core.leaderboard().top(boardId, core.settings().hologramSize());
        // Always loops hologramSize times. Example: with size 5 and 2 rows, places 1 and 2 show
        // players, and places 3 to 5 use the empty template or are omitted.
        for (int place = 1; place <= core.settings().hologramSize(); place++) {
            if (place <= rows.size()) {
                LeaderboardService.Row r = rows.get(place - 1);
                out.add((line == null ? "#<place> <player> - <value>" : line)
                    .replace("<place>", String.valueOf(place))
                    .replace("<player>", r.name())
                    .replace("<tier>", String.valueOf(r.tier()))
                    .replace("<value>", NumberUtil.format(r.value(), Locale.getDefault())));
            } else if (empty != null) {
                out.add(empty.replace("<place>", String.valueOf(place)));
            }
        }
        if (footer != null) {
            out.add(footer
                .replace("<season>", core.messages().plain(core.messages().parse(
                    core.seasons().active() == null ? "-" : core.seasons().active().display())))
                .replace("<participants>", String.valueOf(core.leaderboard().participants())));
        }
        return out;
    }

    // === WHERE IS IT SAVED ===

    private static String encode(Location loc) {
        // Stores the world name and coordinates only. Yaw and pitch are not saved, so a decoded
        // location has the default orientation.
        return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ();
    }

    private static Location decode(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] p = raw.split(";");
        // Fields beyond the fourth are ignored. Fewer than four fields, an unloaded world or an
        // unparsable number all give null.
        if (p.length < 4) return null;
        World w = Bukkit.getWorld(p[0]);
        if (w == null) return null;
        try {
            return new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Erases the cards but keeps the positions. */
    public void clear() {
        // Leaves the map and meta untouched, so a later refresh or load draws the holograms again
        // at the same positions.
        for (String id : new ArrayList<>(boards.keySet())) drop(id);
    }
}
