/*
 * Installs ready-made seasons from resource packs bundled in the plugin jar. load() reads the
 * jar's index into Template records keyed by lowercased id, and each record maps a resource name
 * to a path under the data folder. apply() checks the licence feature, copies each listed resource
 * whose target is missing through copy(), and reads the resulting season id back from the first
 * target under seasons/ with seasonIdOf(). existing() lets a caller see beforehand which targets
 * are already present.
 */
package net.lorletix.battlepass.season;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.util.Ids;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lays out a season from the packs inside the jar.
 *
 * <p>A template is a season plus the shared files it needs, listed in
 * {@code templates/index.yml}. {@link #apply} copies the ones that are not
 * there yet and tells the caller what it skipped — it never overwrites.</p>
 *
 * <p>Applying a template is licence-gated.</p>
 */
public final class TemplateService {

    private static final String INDEX = "templates/index.yml";

    /**
     * files maps a resource name, written without ".yml" and looked up under templates/<id>/, to a
     * destination path relative to the plugin's data folder. The numeric fields default to 0 when
     * the index omits them.
     */
    public record Template(String id, String display, List<String> description,
                           String flavour, int tiers, int days, int quests,
                           Map<String, String> files) {}

    private final BattlePassCore core;
    private final Map<String, Template> templates = new LinkedHashMap<>();

    public TemplateService(BattlePassCore core) {
        this.core = core;
    }

    public void load() {
        templates.clear();
        // The index is read from inside the jar, not from disk, so editing files in the data
        // folder does not change which templates exist.
        try (InputStream in = core.plugin().getResource(INDEX)) {
            if (in == null) {
                core.logger().warning("[template] " + INDEX + " is missing from the jar.");
                return;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            ConfigurationSection root = yaml.getConfigurationSection("templates");
            if (root == null) {
                return;
            }
            for (String id : root.getKeys(false)) {
                ConfigurationSection one = root.getConfigurationSection(id);
                if (one == null) {
                    continue;
                }
                Map<String, String> files = new LinkedHashMap<>();
                ConfigurationSection fileSection = one.getConfigurationSection("files");
                if (fileSection != null) {
                    for (String from : fileSection.getKeys(false)) {
                        // A key containing a dot turns into a nested section in the YAML reader
                        // and could not be matched to a resource name, so it is reported and
                        // dropped.
                        if (fileSection.isConfigurationSection(from)) {
                            core.logger().warning("[template] " + id + ": the key \"" + from
                                    + "\" contains a dot, which YAML reads as a nested path. "
                                    + "Write the name without the .yml extension.");
                            continue;
                        }
                        String to = fileSection.getString(from);
                        if (to != null && !to.isBlank()) {
                            files.put(from, to);
                        }
                    }
                }
                // The map key is lowercased for case-insensitive lookup, while the record keeps
                // the id as written, which apply() uses to build resource paths.
                templates.put(id.toLowerCase(Locale.ROOT), new Template(id,
                        one.getString("display", id),
                        one.getStringList("description"),
                        one.getString("flavour", ""),
                        one.getInt("tiers", 0),
                        one.getInt("days", 0),
                        one.getInt("quests", 0),
                        files));
            }
        } catch (IOException e) {
            core.errors().report(e, "template index");
        }
    }

    public Template get(String id) {
        return id == null ? null : templates.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Template> all() {
        return new ArrayList<>(templates.values());
    }

    public List<String> ids() {
        return new ArrayList<>(templates.keySet());
    }

    public int size() {
        return templates.size();
    }

    /**
     * ok is true only when at least one file was written; skipped lists existing targets and
     * failed copies, with the reason appended for failures.
     */
    public record Result(boolean ok, List<String> written, List<String> skipped, String seasonId) {}

    /**
     * Copy the template's files that are not here yet. Never overwrites.
     */
    public Result apply(String id) {
        // Both a failed licence check and an unknown id return the same empty, not-ok result, so
        // callers cannot tell the two apart from the result alone.
        if (!core.licenses().feature("ready-made battle passes",
                core.licenses().limits().templates())) {
            return new Result(false, List.of(), List.of(), null);
        }
        Template template = get(id);
        if (template == null) {
            return new Result(false, List.of(), List.of(), null);
        }

        List<String> written = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (Map.Entry<String, String> entry : template.files().entrySet()) {
            String from = "templates/" + template.id() + "/" + entry.getKey() + ".yml";
            String to = entry.getValue();
            if (to == null || to.isBlank()) {
                continue;
            }
            // Each entry is checked before it touches the disk: the destination as a relative
            // path, the resource name as a single segment. A rejected entry is recorded in skipped
            // rather than ending the whole apply.
            if (!Ids.safeRelative(to) || !Ids.safeSegment(entry.getKey())) {
                core.logger().warning("[template] " + template.id()
                        + ": il percorso '" + to + "' escapes the plugin folder. Skipped.");
                skipped.add(to + " (path not allowed)");
                continue;
            }
            File target = new File(core.configs().dataFolder(), to);
            if (target.exists()) {
                skipped.add(to);
                continue;
            }
            if (copy(from, target)) {
                written.add(to);
            } else {
                skipped.add(to + " (not found in the jar)");
            }
        }

        // The first destination under "seasons/" supplies the season id. It is read from disk even
        // when that file was skipped because it already existed, so a re-apply still reports the
        // id.
        String seasonId = null;
        for (String to : template.files().values()) {
            if (to != null && to.startsWith("seasons/")) {
                seasonId = seasonIdOf(new File(core.configs().dataFolder(), to));
                break;
            }
        }
        return new Result(!written.isEmpty(), written, skipped, seasonId);
    }

    /**
     * Creates missing parent folders first. It returns false when the resource is absent or a
     * folder cannot be made, and an IO failure is reported before returning false.
     */
    private boolean copy(String resource, File target) {
        try (InputStream in = core.plugin().getResource(resource)) {
            if (in == null) {
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
            return true;
        } catch (IOException e) {
            core.errors().report(e, "template copy " + resource);
            return false;
        }
    }

    /**
     * Returns null when the file is missing or cannot be loaded, or when it has no season.id
     * value.
     */
    private String seasonIdOf(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            return yaml.getString("season.id");
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Files a template would copy that already exist. */
    public List<String> existing(String id) {
        // An unknown template yields an empty list rather than null, so callers can iterate the
        // result directly.
        Template template = get(id);
        List<String> found = new ArrayList<>();
        if (template == null) {
            return found;
        }
        for (String to : template.files().values()) {
            if (to != null && new File(core.configs().dataFolder(), to).exists()) {
                found.add(to);
            }
        }
        return found;
    }
}
