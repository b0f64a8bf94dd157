// Stand-in for the Paper server's launcher: starts the stand-in server, loads a plugin jar and plays a script.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

import standin.plugins.StandInPlugins;
import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.server.StandInWorld;

/**
 * {@code java -jar paper-stand-in-1.0.0-runner.jar --plugin <plugin jar> --dir <folder> [--script <file>]
 * [--with-plugins]}
 *
 * <p>Starts the licence-server stand-in ({@link LicenseServer}, port 27560) and the stand-in server in the folder;
 * with --with-plugins loads the stand-in Vault, ShadowSkyBlock and ShadowRegions first ({@link StandInPlugins});
 * then loads and enables the plugin, and plays one verb per line from the
 * script or standard input, printing the server's log, what each player receives ("[name] ..."), what the console
 * receives ("[console] ..."), what happens in the world ("[world] ...") and the plugin's API events as another
 * plugin sees them ("[event] ...", {@link ApiEvents}); after each verb, the open menus.
 *
 * <p>Verbs: {@code join <name>}, {@code quit <name>}, {@code op <name>}, {@code deop <name>},
 * {@code perm <name> <node> [true|false]}, {@code <name> /<command line>}, {@code console /<command line>},
 * {@code tab <name> /<partial line>}, {@code click <name> <raw slot> [left|right|shift|shift_right]},
 * {@code close <name>}, {@code chat <name> <text>}, {@code inv <name>}, {@code tick [n]},
 * {@code wait <duration>} (500ms, 30s, 5m, 2h, 1d, 40t), {@code api <method> [args]}, {@code stop};
 * other verbs go to {@link GameplayVerbs}, then {@link PluginVerbs} (money, balance, island, islandlevel, region).
 * Lines starting with # and blank lines are skipped. Each verb but tick, wait and stop then advances the clock one
 * tick.
 */
public final class Runner {

    private static final String API = "net.lorletix.battlepass.api.ShadowBattlePassAPI";

    private final StandInServer server;
    private final Map<String, StandInPlayer> sessions = new LinkedHashMap<>();
    private final Map<String, String> shownMenus = new LinkedHashMap<>();
    private boolean stopped;

    private Runner(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        String plugin = null;
        String dir = "run";
        String script = null;
        boolean withPlugins = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> plugin = args[++i];
                case "--dir" -> dir = args[++i];
                case "--script" -> script = args[++i];
                case "--with-plugins" -> withPlugins = true;
                default -> {
                    System.err.println("Unknown option " + args[i]);
                    System.err.println("Usage: --plugin <plugin jar> --dir <folder> [--script <file>] [--with-plugins]");
                    System.exit(2);
                }
            }
        }
        if (plugin == null || !new File(plugin).isFile()) {
            System.err.println("Usage: --plugin <plugin jar> --dir <folder> [--script <file>] (no plugin jar "
                    + plugin + ")");
            System.exit(2);
        }
        LicenseServer licences = null;
        try {
            licences = LicenseServer.start(LicenseServer.DEFAULT_PORT);
        } catch (IOException e) {
            System.out.println("[runner] the licence-server stand-in did not start on port "
                    + LicenseServer.DEFAULT_PORT + ": " + e);
        }
        StandInServer server = StandInServer.start(new File(dir).getAbsoluteFile());
        if (withPlugins) {
            StandInPlugins.load(server);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(plugin).toURI().toURL()},
                Runner.class.getClassLoader());
        Runner runner = new Runner(server);
        try {
            server.loadPlugin(loader);
            ApiEvents.watch(server);
        } catch (RuntimeException e) {
            System.out.println("[runner] the plugin did not load: " + e);
            e.printStackTrace(System.out);
        }
        runner.flush(null);
        try (BufferedReader in = script == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(new File(script).toPath(), StandardCharsets.UTF_8)) {
            String line;
            while (!runner.stopped && (line = in.readLine()) != null) {
                String trimmed = line.strip();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + trimmed);
                String actor = null;
                try {
                    actor = runner.run(line.stripLeading());
                } catch (Exception e) {
                    System.out.println("[runner] error: " + e);
                }
                runner.afterVerb(trimmed);
                runner.flush(actor);
            }
        }
        if (!runner.stopped) {
            server.stop();
            runner.flush(null);
        }
        if (licences != null) {
            licences.stop();
        }
        System.exit(0);
    }

    /** Plays one line; returns the name of the player it concerned, if any. */
    private String run(String line) throws Exception {
        String[] words = line.strip().split("\\s+");
        String verb = words[0];
        if (words.length >= 2 && words[1].startsWith("/") && !verb.equalsIgnoreCase("console")) {
            StandInPlayer p = online(verb);
            String command = line.substring(line.indexOf('/') + 1).strip();
            boolean ran = server.dispatch(p, command);
            if (!ran) {
                System.out.println("[runner] no command ran for " + p.getName() + ": /" + command);
            }
            return p.getName();
        }
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "join" -> {
                StandInPlayer p = server.join(need(words, 1, "join <name>"));
                sessions.put(p.getName(), p);
                return p.getName();
            }
            case "quit" -> {
                server.quit(need(words, 1, "quit <name>"));
                return null;
            }
            case "op", "deop" -> {
                String name = need(words, 1, verb + " <name>");
                server.op(name, verb.equalsIgnoreCase("op"));
                System.out.println("[runner] " + name + (verb.equalsIgnoreCase("op") ? " is" : " is not") + " op");
                return null;
            }
            case "perm" -> {
                String name = need(words, 1, "perm <name> <node> [true|false]");
                String node = need(words, 2, "perm <name> <node> [true|false]");
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                server.perm(name, node, value);
                System.out.println("[runner] " + name + " " + node + " = " + value);
                return null;
            }
            case "console" -> {
                String command = line.substring(line.indexOf('/') + 1).strip();
                boolean ran = server.dispatch(server.console(), command);
                if (!ran) {
                    System.out.println("[runner] no command ran for the console: /" + command);
                }
                return null;
            }
            case "tab" -> {
                StandInPlayer p = online(need(words, 1, "tab <name> /<partial line>"));
                int slash = line.indexOf('/');
                if (slash < 0) {
                    throw new IllegalArgumentException("usage: tab <name> /<partial line>");
                }
                List<String> options = server.tab(p, line.substring(slash + 1));
                System.out.println("[" + p.getName() + "] tab: " + String.join(", ", options));
                return p.getName();
            }
            case "click" -> {
                StandInPlayer p = online(need(words, 1, "click <name> <slot> [left|right|shift]"));
                int slot = Integer.parseInt(need(words, 2, "click <name> <slot> [left|right|shift]"));
                server.click(p, slot, clickType(words.length > 3 ? words[3] : "left"));
                return p.getName();
            }
            case "close" -> {
                StandInPlayer p = online(need(words, 1, "close <name>"));
                server.close(p);
                return p.getName();
            }
            case "chat" -> {
                StandInPlayer p = online(need(words, 1, "chat <name> <text>"));
                String rest = line.strip().substring(verb.length()).strip();
                String text = rest.substring(p.getName().length()).strip();
                server.chat(p, text);
                return p.getName();
            }
            case "inv" -> {
                StandInPlayer p = online(need(words, 1, "inv <name>"));
                ItemStack[] contents = p.getInventory().getContents();
                System.out.println("[" + p.getName() + "] [inventory]");
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null && !contents[i].isEmpty()) {
                        System.out.println("[" + p.getName() + "]   " + i + ": " + StandInServer.describe(contents[i]));
                    }
                }
                return p.getName();
            }
            case "tick" -> {
                long n = words.length > 1 ? Long.parseLong(words[1]) : 1;
                server.tick(n);
                System.out.println("[runner] tick " + server.currentTick());
                return null;
            }
            case "wait" -> {
                long ticks = durationTicks(need(words, 1, "wait <duration>"));
                server.tick(ticks);
                System.out.println("[runner] tick " + server.currentTick());
                return null;
            }
            case "api" -> {
                api(Arrays.copyOfRange(words, 1, words.length));
                return null;
            }
            case "stop" -> {
                server.stop();
                stopped = true;
                return null;
            }
            default -> {
                String[] rest = Arrays.copyOfRange(words, 1, words.length);
                if (GameplayVerbs.run(verb, rest) || PluginVerbs.run(verb, rest)) {
                    server.settle();
                    return words.length > 1 && server.player(words[1]) != null ? server.player(words[1]).getName()
                            : null;
                }
                System.out.println("[runner] unknown verb: " + verb);
                return null;
            }
        }
    }

    /**
     * Every verb but tick, wait and stop takes one tick, as a client's next action comes a tick later at the
     * soonest: work the plugin delays by a tick (a menu opened from a click) shows before the next verb.
     */
    private void afterVerb(String line) {
        String verb = line.split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (!stopped && !verb.equals("tick") && !verb.equals("wait")) {
            server.tick(1);
        }
    }

    private static String need(String[] words, int index, String usage) {
        if (words.length <= index) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return words[index];
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        sessions.put(p.getName(), p);
        return p;
    }

    private static ClickType clickType(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.valueOf(word.toUpperCase(Locale.ROOT));
        };
    }

    /** 500ms, 30s, 5m, 2h, 1d, 40t (ticks); a bare number is seconds. */
    static long durationTicks(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.endsWith("ms")) {
            return (Long.parseLong(t.substring(0, t.length() - 2)) + 49) / 50;
        }
        char unit = t.charAt(t.length() - 1);
        long amount = Character.isDigit(unit) ? Long.parseLong(t) : Long.parseLong(t.substring(0, t.length() - 1));
        return switch (Character.isDigit(unit) ? 's' : unit) {
            case 't' -> amount;
            case 's' -> amount * 20;
            case 'm' -> amount * 20 * 60;
            case 'h' -> amount * 20 * 3600;
            case 'd' -> amount * 20 * 86400;
            default -> throw new IllegalArgumentException("unknown duration " + text);
        };
    }

    // ===== api =====

    private void api(String[] words) throws Exception {
        if (words.length == 0) {
            throw new IllegalArgumentException("usage: api <method> [args]");
        }
        Object provider = null;
        for (RegisteredServiceProvider<?> r : server.getServicesManager().all()) {
            if (r.getService().getName().equals(API)) {
                provider = r.getProvider();
                break;
            }
        }
        if (provider == null) {
            throw new IllegalStateException("no " + API + " service is registered");
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Class<?> service = null;
        for (RegisteredServiceProvider<?> r : server.getServicesManager().all()) {
            if (r.getService().getName().equals(API)) {
                service = r.getService();
            }
        }
        List<String> tried = new ArrayList<>();
        for (Method method : service.getMethods()) {
            if (!method.getName().equals(words[0]) || method.getParameterCount() != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], method.getParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                tried.add(method.toGenericString() + ": " + e.getMessage());
                continue;
            }
            Object result;
            try {
                result = method.invoke(provider, values);
            } catch (InvocationTargetException e) {
                System.out.println("[api] " + words[0] + " threw " + e.getCause());
                return;
            }
            server.settle();
            if (result instanceof CompletableFuture<?> future) {
                result = future.join();
            }
            System.out.println("[api] " + words[0] + " -> " + (method.getReturnType() == void.class ? "(void)"
                    : show(result)));
            return;
        }
        throw new IllegalArgumentException("no method " + words[0] + " with " + args.length + " argument(s) fits"
                + (tried.isEmpty() ? "" : " " + tried));
    }

    private Object convert(String arg, Class<?> type) {
        if (type == String.class) {
            return arg;
        }
        if (type == UUID.class) {
            try {
                return UUID.fromString(arg);
            } catch (IllegalArgumentException notUuid) {
                return server.getOfflinePlayer(arg).getUniqueId();
            }
        }
        if (type == Player.class) {
            return online(arg);
        }
        if (type == OfflinePlayer.class) {
            return server.getOfflinePlayer(arg);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(arg);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(arg);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(arg);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(arg);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!arg.equalsIgnoreCase("true") && !arg.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("not a boolean: " + arg);
            }
            return Boolean.parseBoolean(arg);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(arg)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + arg);
        }
        throw new IllegalArgumentException("cannot make a " + type.getName() + " from " + arg);
    }

    private static String show(Object result) {
        if (result instanceof Collection<?> c) {
            return c.size() + " " + c;
        }
        return String.valueOf(result);
    }

    // ===== output =====

    /** Prints what each sender received, what happened in the worlds, then the open menus. */
    private void flush(String actor) {
        for (StandInPlayer p : server.players()) {
            sessions.putIfAbsent(p.getName(), p);
        }
        for (String line : server.console().drain()) {
            System.out.println("[console] " + line);
        }
        for (World world : server.getWorlds()) {
            for (String line : ((StandInWorld) world).drainNotes()) {
                System.out.println("[world] " + world.getName() + ": " + line);
            }
        }
        for (Map.Entry<String, StandInPlayer> e : new ArrayList<>(sessions.entrySet())) {
            for (String line : e.getValue().drain()) {
                System.out.println("[" + e.getKey() + "] " + line);
            }
            if (!e.getValue().isOnline()) {
                sessions.remove(e.getKey());
                shownMenus.remove(e.getKey());
                continue;
            }
            String menu = server.describeOpenMenu(e.getValue());
            String before = shownMenus.put(e.getKey(), menu);
            if (!menu.isEmpty() && (e.getKey().equals(actor) || !menu.equals(before))) {
                for (String line : menu.split("\\R")) {
                    System.out.println("[" + e.getKey() + "] " + line);
                }
            } else if (menu.isEmpty() && before != null && !before.isEmpty()) {
                System.out.println("[" + e.getKey() + "] [menu closed]");
            }
        }
        System.out.flush();
    }
}
