// Stand-in server part: Paper's CraftServer (one in-process server that a test or the runner drives).
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import standin.item.StandInInventory;
import standin.item.StandInPlayerProfile;

/**
 * The stand-in server. Everything runs on the thread that started it (the "main thread") except async scheduler
 * tasks and chat events, which run on one async worker while the main thread waits. Time moves only through
 * tick(n) (50 ms per tick); settle() runs what is due now.
 */
public final class StandInServer implements Server {

    public static final String MINECRAFT_VERSION = "1.21.4";

    private final File folder;
    private final Logger logger;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInCommands commands = new StandInCommands(this);
    private final StandInPermissions permissions = new StandInPermissions();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerData> known = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String message = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0) {
                    try {
                        message = java.text.MessageFormat.format(message, record.getParameters());
                    } catch (IllegalArgumentException ignored) {
                        // Printed as written.
                    }
                }
                StringBuilder line = new StringBuilder("[" + record.getLevel().getName() + "] " + message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                log.add(line.toString());
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new StandInWorld(this, "world"));
    }

    /** Creates the server in a folder (plugins go under folder/plugins) and installs it in Bukkit. */
    public static StandInServer start(File folder) {
        folder.mkdirs();
        // One server per JVM in Paper: a new stand-in server starts with no listener of an earlier one.
        HandlerList.unregisterAll();
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.logger.info("Starting the stand-in Paper server " + MINECRAFT_VERSION + " in " + folder);
        return server;
    }

    // ===== plugins =====

    /**
     * Loads the plugin whose plugin.yml the loader serves: constructs its main class with data folder
     * plugins/&lt;name&gt;, enables it (onEnable, then its COMMANDS handlers, then PluginEnableEvent).
     */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        StandInPluginMeta meta;
        try (InputStream in = loader.getResource("plugin.yml") == null ? null
                : loader.getResource("plugin.yml").openStream()) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml on the given class loader");
            }
            meta = new StandInPluginMeta(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml: " + e.getMessage(), e);
        }
        File dataFolder = new File(new File(folder, "plugins"), meta.getName());
        PluginLogger pluginLogger = new PluginLogger(meta.getName(), logger);
        JavaPlugin plugin;
        PluginSetup.begin(new PluginSetup(this, meta, dataFolder, loader, pluginLogger, commands::lifecycleFor));
        try {
            Class<?> main = Class.forName(meta.getMainClass(), true, loader);
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot construct main class " + meta.getMainClass() + ": " + e, e);
        } finally {
            PluginSetup.end();
        }
        permissions.declare(meta);
        pluginManager.add(plugin);
        loaded.add(plugin);
        logger.info("[" + meta.getName() + "] Loading server plugin " + plugin);
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        settle();
        return plugin;
    }

    // ===== players =====

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins (offline-mode UUID from the name): PlayerJoinEvent, then the join message to everyone. */
    public StandInPlayer join(String name) {
        StandInPlayer present = player(name);
        if (present != null) {
            return present;
        }
        UUID id = offlineId(name);
        PlayerData data;
        synchronized (this) {
            data = known.computeIfAbsent(id, k -> new PlayerData(k, name, defaultWorld().getSpawnLocation()));
        }
        StandInPlayer player = new StandInPlayer(this, data);
        synchronized (this) {
            online.put(id, player);
        }
        ((StandInWorld) player.getWorld()).addEntity(player);
        logger.info(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            for (StandInPlayer p : players()) {
                p.sendMessage(event.joinMessage());
            }
        }
        settle();
        return player;
    }

    /** A player leaves: the open menu closes, PlayerQuitEvent, then the session ends. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(name + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        player.save();
        synchronized (this) {
            online.remove(player.getUniqueId());
        }
        ((StandInWorld) player.getWorld()).removeEntity(player);
        player.invalidate();
        logger.info(name + " left the game");
        if (event.quitMessage() != null) {
            for (StandInPlayer p : players()) {
                p.sendMessage(event.quitMessage());
            }
        }
        settle();
    }

    /** The online player with this name (any case), or null. */
    public synchronized StandInPlayer player(String name) {
        for (StandInPlayer p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public synchronized List<StandInPlayer> players() {
        return new ArrayList<>(online.values());
    }

    /** Makes a player (online or not) an operator, or not. */
    public void op(String name, boolean op) {
        permissions.setOp(offlineId(name), op);
    }

    /** Grants (true) or revokes (false) a permission node to a player by name; null forgets it. */
    public void perm(String name, String node, Boolean value) {
        permissions.set(offlineId(name), node, value);
    }

    public StandInPermissions permissions() {
        return permissions;
    }

    // ===== commands and chat =====

    /**
     * A sender types a command line (without '/'). For a player, PlayerCommandPreprocessEvent comes first
     * (cancelled: nothing runs). False when no command the sender may use has that label.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String typed = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + typed);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                settle();
                return false;
            }
            typed = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        }
        boolean ran = commands.dispatch(sender, typed);
        settle();
        return ran;
    }

    /** Completions of a partial command line (without '/'). */
    public List<String> tab(CommandSender sender, String partial) {
        return commands.tab(sender, partial);
    }

    /** A player's chat line: AsyncChatEvent on the async thread, then, unless cancelled, "<name> text" to all. */
    public void chat(StandInPlayer player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(players());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(text));
        scheduler.onAsyncThread(() -> pluginManager.callEvent(event));
        if (!event.isCancelled()) {
            // The line is built from the plain name, and any renderer a listener set on the event
            // is ignored; Paper renders chat for each viewer with the event's renderer, which by
            // default uses the display name.
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(line);
            }
        }
        settle();
    }

    // ===== inventories =====

    /** A click on a raw slot of the player's open view (-999: outside the window). */
    public void click(StandInPlayer player, int rawSlot, ClickType type) {
        StandInView view = (StandInView) player.getOpenInventory();
        if (rawSlot != -999 && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("No raw slot " + rawSlot + " in a view of " + view.countSlots());
        }
        InventoryAction action = Clicks.action(view, rawSlot, type);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, action);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            Clicks.apply(view, rawSlot, type, action);
        }
        settle();
    }

    /** The cursor stack spread evenly over raw slots; false when the drag was cancelled. */
    public boolean drag(StandInPlayer player, int... rawSlots) {
        StandInView view = (StandInView) player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        if (cursor == null || rawSlots.length == 0) {
            return false;
        }
        int each = Math.max(1, cursor.getAmount() / rawSlots.length);
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        int left = cursor.getAmount();
        for (int raw : rawSlots) {
            if (left <= 0) {
                break;
            }
            ItemStack part = cursor.clone();
            part.setAmount(Math.min(each, left));
            placed.put(raw, part);
            left -= part.getAmount();
        }
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), false, placed);
        pluginManager.callEvent(event);
        boolean done = !event.isCancelled();
        if (done) {
            for (Map.Entry<Integer, ItemStack> e : placed.entrySet()) {
                view.getInventory(e.getKey()).setItem(view.convertSlot(e.getKey()), e.getValue());
            }
            view.setCursor(event.getCursor());
        }
        settle();
        return done;
    }

    /** The player closes the open menu (InventoryCloseEvent). */
    public void close(StandInPlayer player) {
        player.closeInventory();
        settle();
    }

    /** The open menu's title, then each non-empty slot as "slot: MATERIAL xN name | lore | lore"; "" if none. */
    public String describeOpenMenu(StandInPlayer player) {
        StandInView view = player.openView();
        if (view == null) {
            return "";
        }
        StringBuilder out = new StringBuilder("[menu] " + Inbox.plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.isEmpty()) {
                continue;
            }
            out.append(System.lineSeparator()).append("  ").append(slot).append(": ").append(describe(item));
        }
        return out.toString();
    }

    /** "MATERIAL xN name | lore | lore". */
    public static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                out.append(' ').append(Inbox.plain(meta.displayName()));
            }
            List<Component> lore = meta.lore();
            if (lore != null) {
                for (Component line : lore) {
                    out.append(" | ").append(Inbox.plain(line));
                }
            }
        }
        return out.toString();
    }

    // ===== the clock =====

    /** Runs every task due now, including ones queued while running. */
    public void settle() {
        scheduler.settle();
    }

    /** Advances the clock n ticks, running due and repeating tasks as their ticks come. */
    public void tick(long n) {
        long remaining = n;
        while (remaining > 0) {
            long next = scheduler.nextDueTick();
            long now = scheduler.currentTick();
            long step = next == Long.MAX_VALUE ? remaining : Math.max(1, Math.min(remaining, next - now));
            scheduler.advance(step);
            for (StandInWorld world : worlds.values()) {
                world.advance(step);
            }
            for (StandInPlayer p : players()) {
                p.addTicks(step);
                int level = p.getLevel();
                int before = p.recordedLevel(level);
                if (before != level) {
                    pluginManager.callEvent(new PlayerLevelChangeEvent(p, before, level));
                }
            }
            settle();
            remaining -= step;
        }
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    /** Disables the plugins (last loaded first) and cancels every task. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<JavaPlugin> reverse = new ArrayList<>(loaded);
        Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.cancelAll();
        scheduler.shutdown();
        for (StandInPlayer p : players()) {
            p.save();
            p.invalidate();
        }
        synchronized (this) {
            online.clear();
        }
        logger.info("Stand-in server stopped");
    }

    // ===== stand-in access =====

    public StandInConsole console() {
        return console;
    }

    public File folder() {
        return folder;
    }

    /** Every log line printed since start (plugin lines carry "[Name] "). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public StandInWorld defaultWorld() {
        return worlds.get("world");
    }

    /** Creates (or returns) a world by name. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n));
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    public StandInCommands commands() {
        return commands;
    }

    // ===== org.bukkit.Server =====

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public int getPort() {
        // Always 25565 in this stub, whereas Paper returns the port set in its server
        // configuration.
        return 25565;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy of the online players is returned in this stub, while Paper returns a
        // read-only live view that follows joins and quits.
        return Collections.unmodifiableList(new ArrayList<>(online.values()));
    }

    /** Bukkit's getPlayer(String): an exact name first, else the only online name starting with it. */
    @Override
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (PlayerData data : known.values()) {
            if (data.name.equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(this, data.id, data.name);
            }
        }
        return new StandInOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        if (player != null) {
            return player;
        }
        PlayerData data = known.get(id);
        return new StandInOfflinePlayer(this, id, data == null ? null : data.name);
    }

    /** Whether the player has ever joined this server (its data is kept). */
    synchronized boolean hasPlayedBefore(UUID id) {
        return known.containsKey(id);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (PlayerData data : known.values()) {
            if (data.name.equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(this, data.id, data.name);
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive in this stub, while Paper finds a world by its name in any
        // case.
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54"
                    + " slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Bukkit.dispatchCommand: runs the line at once, without the preprocess event. A line the console is made
     * to run is noted in the console's record ("dispatched: line -> ran" or "-> no such command").
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // No thread check is made here, while Paper refuses a command dispatched from a thread
        // other than the main one.
        boolean ran = commands.dispatch(sender, commandLine);
        if (sender == console) {
            console.note("dispatched: " + commandLine + (ran ? " -> ran" : " -> no such command"));
        }
        return ran;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInPlayerProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new StandInPlayerProfile(id, name);
    }
}
