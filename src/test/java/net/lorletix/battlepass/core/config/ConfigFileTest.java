package net.lorletix.battlepass.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @TempDir
    Path folder;

    ConfigFile file(String yaml) throws Exception {
        Path path = folder.resolve("config.yml");
        Files.writeString(path, yaml);
        return new ConfigFile("config.yml", path.toFile());
    }

    @Test
    void numbersAreClampedAndBadValuesReported() throws Exception {
        // One value for each path: above the maximum, below the minimum, a fraction above the
        // maximum, and text that is not a number.
        ConfigFile config = file("a: 99999\nb: -5\nc: 7.5\nd: lots\n");
        // 99999 is clamped down to the maximum of 15, and -5 is raised to the minimum of 1.
        assertEquals(15, config.getInt("a", 10, 1, 15));
        assertEquals(1, config.getInt("b", 10, 1, 15));
        assertEquals(5.0, config.getDouble("c", 1.0, 0.0, 5.0));
        // Text falls back to the default, and so does a missing key.
        assertEquals(10, config.getInt("d", 10, 1, 15));
        assertEquals(10, config.getInt("missing", 10, 1, 15));
        // Only the non-numeric value is a problem; clamped and missing values are not reported.
        assertEquals(1, config.problems().size());
    }

    @Test
    void durationsReadTimeUtilSyntax() throws Exception {
        ConfigFile config = file("a: 5m\nb: 90\nc: 1d12h\nd: soon\n");
        // 5m is 300,000 ms; a bare 90 is read as seconds, 90,000 ms; 1d12h is 36 hours,
        // 129,600,000 ms.
        assertEquals(300_000L, config.getMillis("a", 1L));
        assertEquals(90_000L, config.getMillis("b", 1L));
        assertEquals(129_600_000L, config.getMillis("c", 1L));
        assertEquals(1L, config.getMillis("d", 1L));
        assertEquals(1L, config.getMillis("missing", 1L));
        assertTrue(config.problems().get(0).contains("d"));
    }

    @Test
    void brokenYamlAndMissingValuesFallBack() throws Exception {
        // An unclosed flow list fails to parse: the problem is recorded and every getter returns
        // its default.
        ConfigFile config = file("a: [unclosed\n");
        assertFalse(config.problems().isEmpty());
        assertTrue(config.getStringList("worlds.only-in").isEmpty());
        assertNull(config.section("earning"));
        assertEquals("x", config.getString("a", "x"));
    }

    @Test
    void setStaysInMemoryUntilSave() throws Exception {
        ConfigFile config = file("mysql: true\n");
        // The change lives only in memory; a fresh read of the file still sees true until save
        // writes it.
        config.set("mysql", false);
        assertTrue(new ConfigFile("config.yml", folder.resolve("config.yml").toFile()).getBool("mysql", false));
        config.save();
        assertFalse(new ConfigFile("config.yml", folder.resolve("config.yml").toFile()).getBool("mysql", true));
    }
}
