package net.lorletix.battlepass.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The two bundled language files hold the same message keys. */
class LangFilesTest {

    @Test
    void bundledLanguagesHoldTheSameKeys() throws IOException {
        Set<String> english = keys("/lang/en_US.yml");
        Set<String> italian = keys("/lang/it_IT.yml");

        // Guards against both files losing their keys, which would still pass the two equality
        // checks.
        assertTrue(english.contains("notify.xp-gained"), "en_US.yml lost its messages");
        // Checked in both directions so the message names the file that lacks keys.
        assertEquals(Set.of(), without(english, italian), "keys missing in it_IT.yml");
        assertEquals(Set.of(), without(italian, english), "keys missing in en_US.yml");
    }

    private static Set<String> without(Set<String> all, Set<String> removed) {
        // Copies into a TreeSet, so the inputs stay untouched and a failure lists keys in sorted
        // order.
        Set<String> left = new TreeSet<>(all);
        left.removeAll(removed);
        return left;
    }

    private static Set<String> keys(String resource) throws IOException {
        try (InputStream in = LangFilesTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource + " is not bundled");
            Map<?, ?> root = new Yaml().load(in);
            Set<String> out = new TreeSet<>();
            flatten(root, "", out);
            return out;
        }
    }

    /** Same walk as LangFile: a section holding text or lines is one entry, meta and config-version are skipped. */
    private static void flatten(Map<?, ?> section, String prefix, Set<String> out) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // meta and config-version are skipped only at the top level; the same names deeper
            // down are kept.
            if (prefix.isEmpty() && (key.equals("meta") || key.equals("config-version"))) continue;
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            // A map holding text or lines is one message with its options, so it counts as one
            // key; other maps are sections to walk into.
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey("text") && !child.containsKey("lines")) {
                flatten(child, path, out);
            } else {
                out.add(path);
            }
        }
    }
}
