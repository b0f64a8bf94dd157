package net.lorletix.battlepass.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Owns the plugin's files: extraction, version updates and parsing.
 *
 * Bundled files are extracted when missing. Language files and menus are
 * replaced when the jar carries a newer version, keeping the old copy as a
 * {@code .old} backup; top-level settings files only get new sections
 * appended. Folders are also scanned for admin drop-ins. Each file is parsed
 * into a {@link ConfigFile} view.
 */
public final class ConfigService {

    // Files shipped in the jar. Those without a folder are settings files;
    // lang/ and menus/ entries are refreshed when the jar's version is newer.
    private static final String[] BUNDLED = {
            "config.yml", "rewards.yml", "boosters.yml", "shop.yml",
            "challenges.yml", "vouchers.yml", "seasons/season-1.yml",
            "quests/daily.yml", "quests/weekly.yml", "quests/premium.yml",
            "quests/monthly.yml", "quests/seasonal.yml", "quests/chains.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "menus/pass.yml", "menus/quests.yml", "menus/shop.yml",
            "menus/leaderboard.yml", "menus/info.yml"
    };

    /**
     * Scanned after the bundled files, so .yml files added by hand to these folders are picked up
     * as well.
     */
    private static final String[] SCANNED = {"lang", "menus", "quests", "seasons"};

    private final Plugin plugin;
    private final File dataFolder;
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** (Re)builds every file from disk. */
    public void load() {
        // Both are cleared first so a reload keeps no entries or problems from the previous load,
        // including adopted files outside the scanned folders.
        problems.clear();
        files.clear();

        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }

        // Extraction runs first because refresh and migration act only on files that already exist
        // on disk.
        for (String name : BUNDLED) {
            extractIfMissing(name);
        }

        // Bring shipped content (lang, menus) up when the jar version is newer.
        for (String name : BUNDLED) {
            refreshIfOutdated(name);
        }

        // Add keys new to the bundled version of top-level settings files to
        // the existing ones, and report what had to be left alone.
        for (String name : BUNDLED) {
            migrateSettings(name);
        }
        // Runs after the refresh pass, so it also handles backups left by earlier loads that have
        // since become redundant.
        sweepStaleBackups();

        // Views are built only after every rewrite above, so each parses the final text. Bundled
        // files go in first, in BUNDLED order.
        for (String name : BUNDLED) {
            File file = new File(dataFolder, name);
            if (file.exists()) {
                files.put(name, new ConfigFile(name, file));
            }
        }

        for (String folder : SCANNED) {
            loadFolder(folder);
        }

        for (ConfigFile file : files.values()) {
            problems.addAll(file.problems());
        }
    }

    private void loadFolder(String folder) {
        File dir = new File(dataFolder, folder);
        // Only names ending in .yml, in any case, are taken; ".yml.old" backups end in ".old" and
        // are excluded.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles gives null when the folder is missing or cannot be read.
        if (children == null) {
            return;
        }
        for (File child : children) {
            String id = folder + "/" + child.getName();
            // computeIfAbsent keeps the bundled entry already registered under the same id.
            files.computeIfAbsent(id, key -> new ConfigFile(key, child));
        }
    }

    /**
     * Replaces a stale copy of shipped content with the jar's version.
     *
     * Only language files and menu layouts are handled here; top-level
     * settings go through {@link #migrateSettings}. The old copy is backed up
     * as {@code .old} first instead of being deleted, so an admin's edits are
     * never unrecoverable.
     */
    private void refreshIfOutdated(String name) {
        if (!name.startsWith("lang/") && !name.startsWith("menus/")) {
            return;
        }
        File target = new File(dataFolder, name);
        if (!target.exists()) {
            return;
        }

        int bundled = versionOfResource(name);
        int onDisk = versionOfFile(target);
        // A missing or non-numeric version counts as 0, so a file without config-version is
        // replaced whenever the jar copy has a positive version.
        if (bundled <= onDisk) {
            return;
        }

        File backup = new File(dataFolder, name + ".old");
        try {
            // Files.move without REPLACE_EXISTING fails if the destination exists, so any earlier
            // .old is deleted first and replaced by this one.
            Files.deleteIfExists(backup.toPath());
            Files.move(target.toPath(), backup.toPath());
        } catch (IOException e) {
            problems.add("Could not back up " + name + ": " + e.getMessage());
            // If the move fails the admin's file stays in place and nothing is extracted over it.
            return;
        }

        // The target was just moved away, so this writes the jar copy.
        extractIfMissing(name);

        // A copy that adds nothing to the jar's version holds no edits: drop it.
        if (backupHoldsNothingNew(backup, target)) {
            try {
                Files.deleteIfExists(backup.toPath());
                plugin.getLogger().info("Aggiornato " + name
                        + " (v" + onDisk + " -> v" + bundled + "). "
                        + "You had not edited it, so no copy was kept.");
                return;
            } catch (IOException ignored) {
                // Keeping the backup is harmless, just untidy.
            }
        }
        plugin.getLogger().info("Aggiornato " + name + " (v" + onDisk + " -> v" + bundled + "). "
                + "Your changes are in " + name + ".old: riportale a mano e cancellalo.");
    }

    /**
     * Brings new top-level settings into the admin's existing file.
     *
     * Only files outside subfolders are handled. Whole top-level sections that
     * are missing are appended from the bundled text; keys missing inside a
     * section the file already has are only reported. Everything present is
     * kept untouched.
     */
    private void migrateSettings(String name) {
        // Only files at the top of the data folder; lang and menus are handled by
        // refreshIfOutdated.
        if (name.indexOf('/') >= 0) {
            return;
        }
        File target = new File(dataFolder, name);
        if (!target.exists()) {
            return;
        }
        int bundled = versionOfResource(name);
        int onDisk = versionOfFile(target);
        if (bundled <= onDisk) {
            return;
        }
        String source = resourceText(name);
        if (source == null) {
            return;
        }
        YamlConfiguration fromJar = parse(source);
        YamlConfiguration fromDisk = YamlConfiguration.loadConfiguration(target);

        // Bundled text that does not parse is skipped.
        if (fromJar == null) {
            return;
        }

        // Collect only the leaf values that are new to this version. A top-level
        // section that already exists is not rewritten even if it gained keys:
        // its author may have deliberately deleted entries from it.
        List<String> missing = new ArrayList<>();
        // getKeys(true) lists every nested path; sections are skipped so only leaves are compared.
        // If the jar has "shop.tax.rate" and the disk copy has no "shop", the path is missing with
        // top "shop".
        for (String path : fromJar.getKeys(true)) {
            if (fromJar.isConfigurationSection(path)) {
                continue;
            }
            if (!fromDisk.contains(path)) {
                missing.add(path);
            }
        }
        if (missing.isEmpty()) {
            // The version is stamped even with nothing to add, so the comparison does not repeat
            // on every load.
            stampVersion(target, bundled);
            return;
        }

        List<String> addedSections = new ArrayList<>();
        List<String> leftBehind = new ArrayList<>();
        StringBuilder appendix = new StringBuilder();

        for (String path : missing) {
            // The top key is the text before the first dot: "shop.tax.rate" gives "shop".
            String top = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (fromDisk.contains(top)) {
                // The section is there but this leaf is not: report it rather
                // than rewrite the section and lose the admin's comments and order.
                leftBehind.add(path + " = " + fromJar.get(path));
                continue;
            }
            // One appended block covers every missing leaf under the same top key.
            if (addedSections.contains(top)) {
                continue;
            }
            String block = sectionText(source, top);
            if (block == null) {
                leftBehind.add(path + " = " + fromJar.get(path));
                continue;
            }
            addedSections.add(top);
            appendix.append(System.lineSeparator()).append(block);
        }

        if (!appendix.isEmpty()) {
            try {
                String existing = Files.readString(target.toPath(), StandardCharsets.UTF_8);
                // Trailing whitespace is stripped and each block starts with a line separator, so
                // one blank line separates the old text from every appended block.
                Files.writeString(target.toPath(),
                        existing.stripTrailing() + System.lineSeparator() + appendix,
                        StandardCharsets.UTF_8);
                plugin.getLogger().info("Added to " + name
                        + " the sections new to this versione: "
                        + String.join(", ", addedSections)
                        + ". The rest of the file was left untouched.");
            } catch (IOException e) {
                problems.add("Cannot update " + name + ": " + e.getMessage());
                // On a write failure the version is not stamped, so the next load tries again.
                return;
            }
        }

        // At most 10 paths are logged one by one; with 13 left behind, 10 lines are logged and
        // then one line for the other 3.
        int shown = Math.min(leftBehind.size(), 10);
        for (int i = 0; i < shown; i++) {
            plugin.getLogger().info("[config] " + name + ": missing "
                    + leftBehind.get(i) + ". Using this value meanwhile; "
                    + "add it by hand if you want to change it.");
        }
        if (leftBehind.size() > shown) {
            plugin.getLogger().info("[config] " + name + ": e altre "
                    + (leftBehind.size() - shown) + " keys. Compare it with the one in the jar.");
        }
        // Stamped even when keys were left behind, so they are reported on this load only.
        stampVersion(target, bundled);
    }

    private String resourceText(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static YamlConfiguration parse(String text) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(text);
            return yaml;
        } catch (Exception notYaml) {
            return null;
        }
    }

    /**
     * Returns the block for one top-level key, comments above it included.
     *
     * Taken from the bundled text rather than rebuilt, so the comments arrive
     * with the value.
     */
    private static String sectionText(String source, String top) {
        // The -1 limit keeps trailing empty lines, so line positions match the source.
        String[] lines = source.split("\\r?\\n", -1);
        int start = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only an unindented line beginning "top:" matches, and the first one wins;
            // "shop-extra:" does not match "shop".
            if (lines[i].startsWith(top + ":")) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return null;
        }

        // Pull in the comment lines sitting directly above, so the notes about
        // the values travel with them.
        int from = start;
        // Walks up over comment lines, and over a blank line only when a comment sits above it.
        // For "# a", "", "# b", "shop:", the block starts at "# a".
        while (from > 0) {
            String above = lines[from - 1].trim();
            if (above.startsWith("#")) {
                from--;
                continue;
            }
            if (above.isEmpty() && from - 2 >= 0 && lines[from - 2].trim().startsWith("#")) {
                from--;
                continue;
            }
            break;
        }

        int end = lines.length;
        // The block ends at the next line that starts at column 0 and is not a comment; blank,
        // indented and comment lines stay inside.
        for (int i = start + 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty() || line.startsWith(" ") || line.startsWith("\t")
                    || line.trim().startsWith("#")) {
                continue;
            }
            end = i;
            break;
        }
        // Trailing blanks and comments belong to whatever comes next, not to us.
        while (end > start + 1 && (lines[end - 1].trim().isEmpty() || lines[end - 1].trim().startsWith("#"))) {
            end--;
        }
        return String.join(System.lineSeparator(),
                Arrays.copyOfRange(lines, from, end)) + System.lineSeparator();
    }

    /** Moves the stamped version forward once the new keys are in place. */
    private void stampVersion(File target, int version) {
        try {
            String text = Files.readString(target.toPath(), StandardCharsets.UTF_8);
            // (?m) lets ^ match at any line start; only the first config-version line is
            // rewritten, and a file without one is left unchanged.
            String updated = text.replaceFirst("(?m)^config-version:\\s*\\d+",
                    "config-version: " + version);
            if (!updated.equals(text)) {
                Files.writeString(target.toPath(), updated, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            problems.add("Cannot stamp the version on " + target.getName()
                    + ": " + e.getMessage());
        }
    }

    /**
     * Whether nothing in a just-orphaned copy is absent from the file that
     * replaced it. Decides if we say "your changes are in .old" or that there
     * were none.
     */
    private static boolean backupHoldsNothingNew(File backup, File current) {
        try {
            YamlConfiguration was = YamlConfiguration.loadConfiguration(backup);
            YamlConfiguration now = YamlConfiguration.loadConfiguration(current);
            for (String path : was.getKeys(true)) {
                // config-version is skipped because it differs between the two copies by design.
                if (was.isConfigurationSection(path) || "config-version".equals(path)) {
                    continue;
                }
                Object before = was.get(path);
                Object after = now.get(path);
                // Values are compared as text, so Integer 5 and Long 5 are equal. A path missing
                // from the current file counts as an edit; paths only in the current file do not
                // matter.
                if (after == null || !String.valueOf(before).equals(String.valueOf(after))) {
                    return false;
                }
            }
            return true;
        } catch (Exception unreadable) {
            // An unreadable copy counts as holding edits, so it is kept.
            return false;
        }
    }

    /**
     * Cleans up backups that outlived their cause.
     *
     * A {@code .old} is what we leave when we replace a file automatically, so
     * that the admin's edits are never lost. It may still hold an edit, and
     * silently deleting that would lose work. So we delete it only when it adds
     * nothing, and otherwise log a reminder on every load.
     */
    private void sweepStaleBackups() {
        for (String name : BUNDLED) {
            File current = new File(dataFolder, name);
            File backup = new File(dataFolder, name + ".old");
            // Only acted on when both the current file and its backup exist as regular files.
            if (!current.isFile() || !backup.isFile()) {
                continue;
            }
            if (!backupHoldsNothingNew(backup, current)) {
                plugin.getLogger().info("[config] " + name + ".old contiene ancora tue modifiche. "
                        + "Riportale in " + name + " e poi cancellalo pure.");
                continue;
            }
            try {
                Files.deleteIfExists(backup.toPath());
                plugin.getLogger().info("[config] tolto " + name + ".old: "
                        + "there was nothing in it that is not already in the current file.");
            } catch (IOException ignored) {
                // Leaving it is harmless; it is clutter, not state.
            }
        }
    }

    private int versionOfResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return 0;
            }
            return versionOf(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    private int versionOfFile(File file) {
        try {
            return versionOf(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    private static int versionOf(String text) {
        // Scan the head of the file line by line for the config-version key.
        for (String line : text.split("\\r?\\n", 60)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("config-version:")) {
                try {
                    // A non-numeric value counts as 0, the same as a missing key.
                    return Integer.parseInt(trimmed.substring("config-version:".length()).trim());
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        // Existing files are never overwritten here.
        if (target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        // Creates subfolders such as lang/ and menus/ before the first extraction into them.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Could not write " + name + ": " + e.getMessage());
        }
    }

    // ── lookups ────────────────────────────────────────────────────────────

    public ConfigFile main() {
        return get("config.yml");
    }

    public ConfigFile get(String id) {
        return files.get(id);
    }

    public ConfigFile menu(String name) {
        return files.get("menus/" + name + ".yml");
    }

    /** All files under a folder (e.g. "quests"), including admin drop-ins. */
    public List<ConfigFile> inFolder(String folder) {
        List<ConfigFile> result = new ArrayList<>();
        String prefix = folder + "/";
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        // Sorted by id, ignoring case, whatever the order in which the files were loaded.
        result.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
        return result;
    }

    /** Problems found on the last load. */
    public List<String> problems() {
        return problems;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** A directory under the data folder, created on demand. */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; the directory is returned either way.
            dir.mkdirs();
        }
        return dir;
    }

    /** Adopts an arbitrary file into the view under the given id. */
    public ConfigFile adopt(String id, File file) {
        ConfigFile config = new ConfigFile(id, file);
        // Replaces any entry with the same id. load() clears the map, so an adopted file survives
        // a reload only if it is bundled or sits in a scanned folder.
        files.put(id, config);
        return config;
    }
}
