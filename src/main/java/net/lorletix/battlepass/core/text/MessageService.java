package net.lorletix.battlepass.core.text;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.lorletix.battlepass.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every player-facing text: the languages in lang/*.yml (read through {@link LangFile}),
 * each player's language, and MiniMessage rendering.
 *
 * <p>Placeholders are name/value pairs used as {@code <name>} tags. A String value is
 * inserted as plain text (tags in it are shown, not run); a {@link Markup} value is parsed
 * as MiniMessage. A key missing in the viewer's language falls back to the default
 * language, then to the key itself.</p>
 */
public final class MessageService {

    /** Text to be parsed as MiniMessage when used as a placeholder value. */
    public record Markup(String text) {
    }

    /** Language used for the console and for clients whose language is not installed. */
    private static final String DEFAULT_TAG = "en_US";

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final ConfigService configs;
    private volatile Map<String, LangFile> languages = Collections.emptyMap();
    private volatile String defaultTag = DEFAULT_TAG;
    // Lingua scelta con /bp lang: resta fino al riavvio.
    private final Map<UUID, String> forced = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> lastSent = new ConcurrentHashMap<>();

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** (Re)reads every lang/*.yml of the data folder. */
    public void load() {
        Map<String, LangFile> loaded = new LinkedHashMap<>();
        File[] files = new File(configs.dataFolder(), "lang")
                .listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                LangFile lang = new LangFile(file);
                loaded.putIfAbsent(lang.tag(), lang);
            }
        }
        languages = Collections.unmodifiableMap(loaded);
        defaultTag = loaded.containsKey(DEFAULT_TAG) || loaded.isEmpty()
                ? DEFAULT_TAG : loaded.keySet().iterator().next();
    }

    // ===== Languages =====

    public Collection<LangFile> languages() {
        return languages.values();
    }

    public List<String> languageTags() {
        return new ArrayList<>(languages.keySet());
    }

    public String defaultLocale() {
        return defaultTag;
    }

    /** Locale for numbers and dates: the sender's language, the default one for the console. */
    public Locale locale(CommandSender sender) {
        LangFile lang = languages.get(tagOf(sender));
        return lang != null ? lang.locale() : Locale.US;
    }

    /** Tag of the player's language: the one forced with /bp lang, else the client's, else the default. */
    public String localeTagOf(Player player) {
        String chosen = forced.get(player.getUniqueId());
        if (chosen != null && languages.containsKey(chosen)) return chosen;
        Locale client = player.locale();
        if (client == null) return defaultTag;
        String wanted = client.toString();
        String sameLanguage = null;
        for (String tag : languages.keySet()) {
            if (tag.equalsIgnoreCase(wanted) || tag.replace('-', '_').equalsIgnoreCase(wanted)) return tag;
            if (sameLanguage == null && LangFile.languageOf(tag).equalsIgnoreCase(client.getLanguage())) {
                sameLanguage = tag;
            }
        }
        return sameLanguage != null ? sameLanguage : defaultTag;
    }

    /** Forces a language for a player; null goes back to the client's language. */
    public void force(UUID player, String tag) {
        if (tag == null) {
            forced.remove(player);
        } else {
            forced.put(player, tag);
        }
    }

    /** Drops what is kept for a player who left (message cooldowns). */
    public void forget(UUID player) {
        lastSent.remove(player);
    }

    private String tagOf(CommandSender sender) {
        return sender instanceof Player player ? localeTagOf(player) : defaultTag;
    }

    /** The entry in that language, else in the default one, else null. */
    private LangFile.Entry entry(String tag, String key) {
        Map<String, LangFile> current = languages;
        LangFile lang = tag == null ? null : current.get(tag);
        LangFile.Entry entry = lang == null ? null : lang.get(key);
        if (entry == null) {
            LangFile fallback = current.get(defaultTag);
            entry = fallback == null ? null : fallback.get(key);
        }
        return entry;
    }

    /** The raw text of a key (default language as fallback), or null when no language has it. */
    public String rawOrNull(String localeTag, String key) {
        LangFile.Entry entry = entry(localeTag, key);
        return entry == null ? null : entry.text();
    }

    // ===== Rendering =====

    /** Creates a placeholder value that is parsed as MiniMessage. */
    public static Markup markup(String miniMessage) {
        return new Markup(miniMessage == null ? "" : miniMessage);
    }

    public Component parse(String miniMessage, Object... placeholders) {
        if (miniMessage == null || miniMessage.isEmpty()) return Component.empty();
        return MINI.deserialize(miniMessage, resolver(placeholders));
    }

    public String plain(Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    private static TagResolver resolver(Object... placeholders) {
        if (placeholders == null || placeholders.length < 2) return TagResolver.empty();
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]).toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9_-]+")) continue;
            Object value = placeholders[i + 1];
            if (value instanceof Markup markup) {
                builder.resolver(Placeholder.parsed(name, markup.text()));
            } else if (value instanceof ComponentLike component) {
                builder.resolver(Placeholder.component(name, component));
            } else {
                builder.resolver(Placeholder.unparsed(name, value == null ? "" : String.valueOf(value)));
            }
        }
        return builder.build();
    }

    /** A key as one component in the viewer's language. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry entry = entry(tagOf(viewer), key);
        return entry == null ? Component.text(key) : parse(entry.text(), placeholders);
    }

    /** A key as lines (lore), in the viewer's language. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry entry = entry(tagOf(viewer), key);
        if (entry == null) return new ArrayList<>(List.of(Component.text(key)));
        List<Component> out = new ArrayList<>();
        for (String line : lines(entry)) out.add(parse(line, placeholders));
        return out;
    }

    private static List<String> lines(LangFile.Entry entry) {
        if (entry.lines() != null) return entry.lines();
        if (entry.text() == null || entry.text().isEmpty()) return List.of();
        return Arrays.asList(entry.text().split("\n", -1));
    }

    // ===== Sending =====

    /** Sends a key on the channel its entry names (chat, action bar, title or none), with its sound and cooldown. */
    public void send(CommandSender to, String key, Object... placeholders) {
        if (to == null || key == null) return;
        LangFile.Entry entry = entry(tagOf(to), key);
        if (entry == null) {
            to.sendMessage(Component.text(key));
            return;
        }
        Player player = to instanceof Player p ? p : null;
        if (player != null && entry.cooldownMillis() > 0) {
            long now = System.currentTimeMillis();
            Map<String, Long> sent = lastSent.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>());
            Long last = sent.get(key);
            if (last != null && now - last < entry.cooldownMillis()) return;
            sent.put(key, now);
        }

        String channel = entry.channel() == null ? "CHAT" : entry.channel().toUpperCase(Locale.ROOT).replace('-', '_');
        List<String> lines = lines(entry);
        if (player != null && (channel.equals("ACTION_BAR") || channel.equals("ACTIONBAR"))) {
            player.sendActionBar(parse(String.join(" ", lines), placeholders));
        } else if (player != null && channel.equals("TITLE")) {
            player.showTitle(Title.title(parse(lines.isEmpty() ? "" : lines.get(0), placeholders),
                    parse(lines.size() > 1 ? lines.get(1) : "", placeholders)));
        } else if (!channel.equals("NONE")) {
            // Chat, and whatever the console receives: one message per line.
            for (String line : lines) to.sendMessage(parse(line, placeholders));
        }
        if (player != null && entry.sound() != null && !entry.sound().isBlank()) {
            play(player, entry.sound(), entry.volume(), entry.pitch());
        }
    }

    /** Sends MiniMessage text that does not come from a language file. */
    public void sendRaw(CommandSender to, String miniMessage, Object... placeholders) {
        if (to == null || miniMessage == null || miniMessage.isBlank()) return;
        to.sendMessage(parse(miniMessage, placeholders));
    }

    /** Sends a key to every online player, each in their own language. */
    public void broadcast(String key, Object... placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player, key, placeholders);
        }
    }

    /** Shows a title and subtitle from two keys; times in milliseconds. */
    public void title(Player player, String titleKey, String subtitleKey,
                      long fadeInMillis, long stayMillis, long fadeOutMillis, Object... placeholders) {
        if (player == null) return;
        Component title = titleKey == null ? Component.empty() : render(player, titleKey, placeholders);
        Component subtitle = subtitleKey == null ? Component.empty() : render(player, subtitleKey, placeholders);
        player.showTitle(Title.title(title, subtitle, Title.Times.times(Duration.ofMillis(fadeInMillis),
                Duration.ofMillis(stayMillis), Duration.ofMillis(fadeOutMillis))));
    }

    /** Plays a sound given as "key volume pitch", e.g. "entity.player.levelup 0.7 1.2". */
    public static void play(Player player, String soundSpec) {
        if (player == null || soundSpec == null || soundSpec.isBlank()) return;
        String[] parts = soundSpec.trim().split("\\s+");
        play(player, parts[0], number(parts, 1), number(parts, 2));
    }

    private static float number(String[] parts, int index) {
        try {
            return parts.length > index ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    private static void play(Player player, String sound, float volume, float pitch) {
        Key key;
        try {
            key = Key.key(sound.toLowerCase(Locale.ROOT));
        } catch (RuntimeException notAKey) {
            return; // a sound name that is not a key is skipped
        }
        player.playSound(Sound.sound(key, Sound.Source.MASTER, volume, pitch));
    }
}
