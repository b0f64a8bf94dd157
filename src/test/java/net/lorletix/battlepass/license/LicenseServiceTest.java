package net.lorletix.battlepass.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Track;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/** The plugin on the stand-in server runs as Free: caps, refusals, and a claim the licence server refuses. */
class LicenseServiceTest {

    @TempDir
    static Path folder;
    static StandInServer server;
    static LicenseServer licences;
    static BattlePassCore core;

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 lets the system pick a free port. url() gives the address later.
        licences = LicenseServer.start(0);
        server = StandInServer.start(folder.toFile());
        core = ((ShadowBattlePassPlugin) server.loadPlugin(LicenseServiceTest.class.getClassLoader())).core();
        // Lets the tasks queued at startup run before any test looks at the core.
        server.settle();
    }

    @AfterAll
    static void stop() {
        server.stop();
        licences.stop();
    }

    @Test
    void freeLimitsTrimTheSeasonAndThePools() {
        Season season = core.seasons().get("season-1");
        // The file declares two tracks and 50 tiers.
        assertEquals(List.of("free"), season.tracks().stream().map(Track::id).toList());
        // The tier count is cut to the Free cap.
        assertEquals(Limits.FREE.maxTiers(), season.maxTier());
        // Six pool files; Free keeps the first three by file name.
        assertEquals(Set.of("chains", "daily", "monthly"), Set.copyOf(core.quests().pools().stream()
                .map(p -> p.id()).toList()));
    }

    @Test
    void requireRefusesAndTellsTheSender() {
        StandInPlayer player = server.join("Alex");
        player.drain();
        // The refusal must reach the player as exactly one message. That message must be real
        // text, not blank and not the raw license.feature key.
        assertFalse(core.licenses().require(player, "license.feature.templates"));
        List<String> got = player.drain();
        assertEquals(1, got.size());
        assertFalse(got.get(0).isBlank() || got.get(0).contains("license.feature"), got.get(0));
    }

    @Test
    void aKeyFromAnotherPrivateKeyIsNotStored() throws Exception {
        // The key is signed with a newly generated private key, not the one the plugin verifies
        // with.
        String key = LicenseKey.sign(new License(1, "BP-1", License.Platform.DIRECT, "", "x", 0, 0,
                License.Bind.NONE, List.of(), Set.of()), KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        assertEquals(LicenseKey.Status.FORGED, core.licenses().activate(key).status());
        // A refused key must leave no license.key file in the data folder.
        assertFalse(new File(core.configs().dataFolder(), "license.key").exists());
    }

    @Test
    void claimAgainstTheStandInIsRefused() throws Exception {
        // Points the claim at the local licence server started in boot.
        core.configs().main().set("license.server", licences.url());
        server.console().drain();
        core.licenses().claim(server.console(), "ORDER-42");
        List<String> got = new ArrayList<>();
        // The claim is answered asynchronously. This polls up to 100 × 50 ms, about 5 s, settling
        // the server each round so the answer reaches the console, and stops once the refusal line
        // appears.
        for (int i = 0; i < 100 && got.stream().noneMatch(l -> l.contains(LicenseServer.REFUSAL)); i++) {
            Thread.sleep(50);
            server.settle();
            got.addAll(server.console().drain());
        }
        assertTrue(got.stream().anyMatch(l -> l.contains(LicenseServer.REFUSAL)), got.toString());
        // After the refusal there is still no licence, and the limits stay at Free.
        assertNull(core.licenses().license());
        assertEquals(Limits.FREE, core.licenses().limits());
    }
}
