package net.lorletix.battlepass.core.gui;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.MessageService;

import org.bukkit.Material;

/**
 * The editable look of one menu, read from {@code menus/<name>.yml}. Every getter falls back
 * to the default the menu passes when the file or the key is missing.
 */
public final class MenuLayout {

    private final ConfigFile file;
    private final MessageService messages;

    /**
     * @param file     {@code core.configs().menu(name)}, null when the file is missing
     * @param messages used to parse the MiniMessage texts
     * @param name     the menu's name, as in {@code menus/<name>.yml}
     */
    public MenuLayout(ConfigFile file, MessageService messages, String name) {
        this.file = file;
        this.messages = messages;
    }

    /** A MiniMessage text with {@code <name>} placeholders (String or Markup values). */
    public Component component(String path, String def, Object... placeholders) {
        String raw = file == null ? def : file.getString(path, def);
        return messages.parse(raw, placeholders);
    }

    /** Menu height, 1..6. */
    public int rows(String path, int def) {
        return file == null ? def : file.getInt(path, def, 1, 6);
    }

    public Material material(String path, Material def) {
        String name = file == null ? null : file.getString(path, null);
        if (name == null) return def;
        // letto a ogni ridisegno: un nome sconosciuto torna al default senza riempire il log
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return material == null ? def : material;
    }

    /** A raw slot of the menu, 0..53. */
    public int slot(String path, int def) {
        return file == null ? def : file.getInt(path, def, 0, 53);
    }
}
