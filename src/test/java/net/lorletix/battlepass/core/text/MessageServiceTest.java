package net.lorletix.battlepass.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.core.config.ConfigService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageServiceTest {

    @TempDir
    Path folder;
    MessageService messages;
    final List<String> received = new ArrayList<>();

    @BeforeEach
    void load() throws Exception {
        Files.createDirectories(folder.resolve("lang"));
        // en_US holds all three keys and it_IT only a, so b and c test the fallback.
        Files.writeString(folder.resolve("lang/en_US.yml"), """
                a: "A en"
                b: "B en <n>"
                xp: {text: "+<amount>", channel: ACTION_BAR, cooldown: 10s}
                """);
        Files.writeString(folder.resolve("lang/it_IT.yml"), "a: \"A it\"\n");
        File dataFolder = folder.toFile();
        Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[]{Plugin.class},
                (proxy, method, args) -> method.getName().equals("getDataFolder") ? dataFolder : null);
        messages = new MessageService(new ConfigService(plugin));
        messages.load();
    }

    Player player(Locale locale) {
        UUID uuid = UUID.randomUUID();
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> uuid;
                    case "locale" -> locale;
                    case "sendMessage", "sendActionBar" -> {
                        received.add(method.getName() + " " + messages.plain((Component) args[0]));
                        yield null;
                    }
                    // hashCode and equals follow the proxy's identity, so it behaves as one stable
                    // player across calls.
                    case "hashCode" -> uuid.hashCode();
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    @Test
    void stringValuesArePlainTextAndMarkupIsParsed() {
        // A string value goes in as plain text, so <red>x stays literal; a value passed through
        // markup is parsed, leaving only y.
        Component line = messages.parse("<a> <b>", "a", "<red>x", "b", MessageService.markup("<red>y"));
        assertEquals("<red>x y", messages.plain(line));
    }

    @Test
    void missingKeyFallsBackToDefaultLanguageThenToTheKey() {
        Player italian = player(Locale.ITALY);
        assertEquals("it_IT", messages.localeTagOf(italian));
        assertEquals("A it", messages.plain(messages.render(italian, "a")));
        // b is missing in it_IT, so it comes from en_US with n filled in.
        assertEquals("B en 3", messages.plain(messages.render(italian, "b", "n", "3")));
        // A key missing from every language renders as the key itself.
        assertEquals("c", messages.plain(messages.render(italian, "c")));
        // rawOrNull does not fall back to the default language.
        assertNull(messages.rawOrNull("it_IT", "c"));
        // A locale with no file uses the default en_US.
        assertEquals("en_US", messages.localeTagOf(player(Locale.FRANCE)));
    }

    @Test
    void sendHonoursChannelAndCooldown() {
        Player player = player(Locale.US);
        // xp goes to the action bar; the second send falls within its 10-second cooldown and is
        // dropped.
        messages.send(player, "xp", "amount", "5");
        messages.send(player, "xp", "amount", "6");
        assertEquals(List.of("sendActionBar +5"), received);
    }
}
