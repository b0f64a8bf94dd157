package net.lorletix.battlepass.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.lorletix.battlepass.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file of the data folder, with typed getters that never fail: a missing
 * value gives the default, a value of the wrong kind gives the default and is
 * reported, numbers are clamped to the range the caller allows.
 *
 * <p>{@link #set} changes only the copy in memory; {@link #save} writes it back.</p>
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            problems.add(id + ": cannot read the file (" + e.getMessage() + ")");
        } catch (Exception e) {
            // Un file che non si legge resta vuoto: ogni chiave vale il suo default.
            problems.add(id + ": not valid YAML, every value uses its default (" + firstLine(e.getMessage()) + ")");
        }
    }

    private static String firstLine(String text) {
        if (text == null) return "unknown error";
        int cut = text.indexOf('\n');
        return cut < 0 ? text : text.substring(0, cut);
    }

    /** The id given by ConfigService: the path relative to the data folder, e.g. "seasons/season-1.yml". */
    public String id() {
        return id;
    }

    /** Parse problems and the values reported since the file was read. */
    public List<String> problems() {
        return problems;
    }

    /** Records a value that could not be used, and logs it. */
    public void report(String path, String value, String expected) {
        String line = id + ": " + path + " = '" + value + "' is not " + expected + "; ignored.";
        problems.add(line);
        log("[config] " + line);
    }

    /** Warns on the server log (a plain logger when no server runs, as in tests). */
    private static void log(String line) {
        Logger logger = Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger("ShadowBattlePass");
        logger.warning("[ShadowBattlePass] " + line);
    }

    // ===== Typed getters =====

    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof Boolean b) return b;
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        switch (text) {
            case "true", "yes", "on" -> {
                return true;
            }
            case "false", "no", "off" -> {
                return false;
            }
            default -> {
                report(path, String.valueOf(value), "true or false");
                return def;
            }
        }
    }

    public String getString(String path, String def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof ConfigurationSection || value instanceof List<?>) {
            report(path, String.valueOf(value), "a single value");
            return def;
        }
        return String.valueOf(value);
    }

    public long getLong(String path, long def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            report(path, String.valueOf(value), "a whole number");
            return def;
        }
    }

    /** A whole number clamped to [min, max]. */
    public int getInt(String path, int def, int min, int max) {
        long value = getLong(path, def);
        return (int) Math.max(min, Math.min(max, value));
    }

    /** A number clamped to [min, max]. */
    public double getDouble(String path, double def, double min, double max) {
        Object value = yaml.get(path);
        double result = def;
        if (value instanceof Number n) {
            result = n.doubleValue();
        } else if (value != null) {
            try {
                result = Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                report(path, String.valueOf(value), "a number");
            }
        }
        if (Double.isNaN(result)) result = def;
        return Math.max(min, Math.min(max, result));
    }

    /** A duration such as "30s", "5m", "1d12h" (bare digits are seconds), in milliseconds. */
    public long getMillis(String path, long defMillis) {
        Object value = yaml.get(path);
        if (value == null) return defMillis;
        Duration duration = TimeUtil.parse(String.valueOf(value));
        if (duration == null) {
            report(path, String.valueOf(value), "a duration such as 30s, 5m or 1d12h");
            return defMillis;
        }
        return duration.toMillis();
    }

    /** The list at path, empty (never null) when absent. */
    public List<String> getStringList(String path) {
        List<String> list = yaml.getStringList(path);
        return list == null ? new ArrayList<>() : list;
    }

    /** The section at path, or null. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    // ===== Writing =====

    /** Changes the value in memory (null removes it); nothing is written until {@link #save}. */
    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    /** Writes the file back to disk. */
    public void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            problems.add(id + ": cannot save (" + e.getMessage() + ")");
            log("[config] cannot save " + id + ": " + e.getMessage());
        }
    }
}
