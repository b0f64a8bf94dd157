// Stand-in server part: what a player or the console received (Paper sends it to the client; here it is kept).
package standin.server;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

/** Lines received, as plain text: chat lines, "[actionbar] ...", "[title] ... | ...", "[sound] name", "[bossbar] ...". */
public final class Inbox {

    private final List<String> lines = new ArrayList<>();

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    public synchronized void add(String line) {
        lines.add(line);
    }

    public void chat(Component message) {
        add(plain(message));
    }

    public void actionBar(Component message) {
        add("[actionbar] " + plain(message));
    }

    public void title(Title title) {
        add("[title] " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    public void sound(Key key) {
        add("[sound] " + soundName(key));
    }

    public void sound(Sound sound) {
        sound(sound.name());
    }

    public void bossBar(BossBar bar, boolean shown) {
        add("[bossbar" + (shown ? "" : " hidden") + "] " + plain(bar.name())
                + " (" + Math.round(bar.progress() * 100) + "%)");
    }

    /** Every line received since the last drain, then forgets them. */
    public synchronized List<String> drain() {
        List<String> out = new ArrayList<>(lines);
        lines.clear();
        return out;
    }

    /** The org.bukkit.Sound constant with this key, else the key itself. */
    private static String soundName(Key key) {
        for (org.bukkit.Sound s : org.bukkit.Sound.values()) {
            if (s.getKey().getKey().equals(key.value()) && key.namespace().equals("minecraft")) {
                return s.name();
            }
        }
        return key.asString();
    }
}
