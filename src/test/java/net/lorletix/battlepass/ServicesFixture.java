package net.lorletix.battlepass;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.server.StandInServer;

/** The plugin enabled on the stand-in server, over data files a test writes first (name, text pairs). */
public record ServicesFixture(StandInServer server, BattlePassCore core) {

    /** One running season "s1": 3 tiers of 100 XP, one free track paying 10 coins on every tier. */
    public static final String SEASON = """
            season:
              id: s1
              tracks:
                free:
                  default: true
              tiers:
                count: 3
                curve: {type: FLAT, base: 100}
              rewards:
                default:
                  free: ["coins: 10"]
            """;

    /**
     * files are name and text pairs. A trailing name with no text is ignored.
     */
    public static ServicesFixture start(Path dir, String... files) throws Exception {
        Path data = dir.resolve("plugins/ShadowBattlePass");
        Files.createDirectories(data.resolve("seasons"));
        // Written before the pairs, so a pair naming seasons/season-1.yml replaces it.
        Files.writeString(data.resolve("seasons/season-1.yml"), SEASON);
        // Only seasons/ is created here, so any other folder a name uses must already exist.
        for (int i = 0; i + 1 < files.length; i += 2) Files.writeString(data.resolve(files[i]), files[i + 1]);
        StandInServer server = StandInServer.start(dir.toFile());
        ShadowBattlePassPlugin plugin = (ShadowBattlePassPlugin) server.loadPlugin(ServicesFixture.class.getClassLoader());
        return new ServicesFixture(server, plugin.core());
    }

    /** Sets a config.yml value in memory and re-reads the settings. */
    public void config(String path, Object value) {
        core.configs().main().set(path, value);
        // Re-read so the new value takes effect. config.yml on disk is left as it was.
        core.settings().load(core.configs().main());
    }
}
