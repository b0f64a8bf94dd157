package net.lorletix.battlepass.core.text;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A language file (lang/*.yml) loaded as a flat map "dot-path -> entry".
 *
 * <p>Each entry can be a simple string, a multi-line text or a rich object
 * (text + channel + sound + cooldown). The tag of the file (e.g. it_IT) tells
 * which locale the strings belong to. Languages are plain text files: anyone
 * can create their own translation without touching code.</p>
 */
public final class LangFile {

    // ===== Types =====

    public record Entry(String text, String channel, String sound,
                        float volume, float pitch, long cooldownMillis, List<String> lines) {

        /** Creates a plain chat message. */
        static Entry of(final String text) {
            // Defaults: CHAT channel, no sound, volume and pitch 1, no cooldown, and null lines so
            // multiline() is false.
            return new Entry(text, "CHAT", null, 1f, 1f, 0, null);
        }

        /** Tells whether the entry was defined as a non-empty list of lines. */
        public boolean multiline() {
            return lines != null && !lines.isEmpty();
        }
    }

    // ===== State =====

    private final String tag;
    private final String displayName;
    private final Locale locale;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public LangFile(final File file) {
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String fallback = file.getName();
        // The file name without ".yml" is the tag when meta.locale is missing: "it_IT.yml" ->
        // "it_IT".
        if (fallback.endsWith(".yml")) fallback = fallback.substring(0, fallback.length() - 4);

        this.tag = yaml.getString("meta.locale", fallback);
        this.displayName = yaml.getString("meta.name", tag);
        this.locale = toLocale(tag);

        flatten(yaml, "");
    }

    /** Flattens the nested structure into "section.key" paths. */
    private void flatten(final ConfigurationSection section, final String prefix) {
        for (final String key : section.getKeys(false)) {
            // Skip file metadata at root level.
            if (prefix.isEmpty() && (key.equals("meta") || key.equals("config-version"))) continue;

            final String path = prefix.isEmpty() ? key : prefix + "." + key;
            final Object value = section.get(key);

            if (value instanceof ConfigurationSection child) {
                // A section with "text" or "lines" becomes one rich entry and is not flattened
                // further. Any other section is a group and recursion continues under its path.
                if (child.contains("text") || child.contains("lines")) {
                    entries.put(path, richEntry(child));
                } else {
                    flatten(child, path);
                }
            } else if (value instanceof List<?> list) {
                // Each element is turned into a string, and the text joins them with newlines for
                // callers that read only text().
                final List<String> lines = list.stream().map(String::valueOf).toList();
                entries.put(path, new Entry(String.join("\n", lines), "CHAT", null, 1f, 1f, 0, lines));
            } else if (value != null) {
                entries.put(path, Entry.of(String.valueOf(value)));
            }
        }
    }

    private Entry richEntry(final ConfigurationSection section) {
        // A missing cooldown reads as "0" and gives zero. Text that does not parse gives null,
        // which is stored as 0 ms.
        final Duration cooldown = TimeUtil.parse(section.getString("cooldown", "0"));
        final List<String> lines = section.contains("lines") ? section.getStringList("lines") : null;
        // An explicit "text" wins over "lines". Otherwise the text is the lines joined with
        // newlines.
        final String text = section.getString("text", lines == null ? "" : String.join("\n", lines));

        return new Entry(
                text,
                section.getString("channel", "CHAT"),
                section.getString("sound"),
                (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0),
                cooldown == null ? 0 : cooldown.toMillis(),
                lines
        );
    }

    /** Parses the tag (it_IT) into a Locale; a tag without country gives a language-only Locale. */
    private static Locale toLocale(final String tag) {
        // Underscore and hyphen both split: "en-US" and "en_US" give the same Locale. Parts after
        // the second are ignored.
        final String[] parts = tag.split("[_-]");
        return parts.length >= 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    // ===== Access =====

    /** Locale tag (e.g. "it_IT", "en_US", "tr"). */
    public String tag() {
        return tag;
    }

    /** Language name to show in choices. */
    public String displayName() {
        return displayName;
    }

    public Locale locale() {
        return locale;
    }

    /** Entry by exact dot-path, or null. */
    public Entry get(final String key) {
        return entries.get(key);
    }

    /**
     * This is the live map in file order, so changes made through it affect this file.
     */
    public Map<String, Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    // ===== Reference languages =====

    /**
     * Primary language of a tag: "it_IT" -> "it", "en_US" -> "en".
     */
    public static String languageOf(final String tag) {
        if (tag == null) return "";
        // An underscore is looked for first, and a hyphen only when there is none.
        int cut = tag.indexOf('_');
        if (cut < 0) cut = tag.indexOf('-');
        return cut < 0 ? tag : tag.substring(0, cut);
    }

}
