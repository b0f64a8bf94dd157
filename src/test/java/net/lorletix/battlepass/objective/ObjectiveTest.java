package net.lorletix.battlepass.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.quest.Objective;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameplayVerbs;

/** Gameplay on the stand-in server, seen through community challenges fed by the trackers and the bus. */
class ObjectiveTest {

    private static final String CHALLENGES = """
            config-version: 999
            challenges:
              stone: {objective: {type: BLOCK_BREAK, target: stone, no-placed-blocks: true}}
              glass: {objective: {type: BLOCK_BREAK, target: glass, silk-touch: true}}
              zombie: {objective: {type: MOB_KILL, target: zombie, no-spawner-mobs: true}}
              dirt: {objective: {type: BLOCK_BREAK, target: dirt}}
              walk: {objective: {type: DISTANCE_WALK}}
            """;

    @TempDir
    static Path dir;
    static ServicesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = ServicesFixture.start(dir, "challenges.yml", CHALLENGES);
        // The challenges start before alice joins. The 40 ticks let the join work finish before
        // any verb runs.
        for (String id : List.of("stone", "glass", "zombie", "dirt", "walk")) fx.core().challenges().start(id);
        fx.server().join("alice");
        fx.server().tick(40);
    }

    @AfterAll
    static void stop() {
        fx.server().stop();
    }

    /**
     * Settling delivers the report through the bus before the test reads progress.
     */
    private static void verb(String... words) {
        GameplayVerbs.run(words[0], Arrays.copyOfRange(words, 1, words.length));
        fx.server().settle();
    }

    private static long progress(String challenge) {
        return fx.core().challenges().liveOf(challenge).progress();
    }

    @Test
    void placedBlockBrokenAgainDoesNotCount() {
        // The block alice placed is excluded when broken. The next break is of a block she did not
        // place, so it counts.
        verb("place", "alice", "stone");
        verb("break", "alice", "stone");
        assertEquals(0, progress("stone"));
        verb("break", "alice", "stone");
        assertEquals(1, progress("stone"));
    }

    @Test
    void silkTouchAndSpawnerDials() {
        // Without silk touch and from a spawner, neither report counts. The plain versions below
        // do.
        verb("break", "alice", "glass");
        verb("kill", "alice", "zombie", "spawner");
        assertEquals(0, progress("glass"));
        assertEquals(0, progress("zombie"));
        verb("break", "alice", "glass", "silk");
        verb("kill", "alice", "zombie");
        assertEquals(1, progress("glass"));
        assertEquals(1, progress("zombie"));
    }

    @Test
    void aNamespacedMaterialTargetIsReported() {
        // A "minecraft:" prefix is not a material name. Parsing still goes through but logs the
        // warning checked below.
        Objective.parse(fx.core(), "BLOCK_BREAK minecraft:stone 1", 0, "quest ns");
        assertTrue(fx.server().log().stream().anyMatch(line -> line.endsWith(
                "[quest] quest ns: 'minecraft:stone' is not a material, so BLOCK_BREAK will never count it.")));
    }

    /**
     * Progress here is compared with "before" because other tests also break dirt on this shared
     * server.
     */
    @Test
    void worldFilter() {
        long before = progress("dirt");
        // The finally restores the empty list so the later breaks and tests count again.
        fx.config("worlds.never-in", List.of("world"));
        try {
            verb("break", "alice", "dirt");
            assertEquals(before, progress("dirt"));
        } finally {
            fx.config("worlds.never-in", List.of());
        }
        verb("break", "alice", "dirt");
        assertEquals(before + 1, progress("dirt"));
    }

    @Test
    void afkPlayerDoesNotCountUntilActiveAgain() throws InterruptedException {
        // After 200 ms without activity alice counts as AFK. The 300 ms sleep passes that, and a
        // look makes her active again.
        fx.config("anti-abuse.afk-after", "200ms");
        try {
            verb("look", "alice");
            long before = progress("dirt");
            Thread.sleep(300);
            verb("break", "alice", "dirt");
            assertEquals(before, progress("dirt"));
            verb("look", "alice");
            verb("break", "alice", "dirt");
            assertEquals(before + 1, progress("dirt"));
        } finally {
            fx.config("anti-abuse.afk-after", "5m");
        }
    }

    @Test
    void rateGateDropsReportsBeyondTheLimit() throws InterruptedException {
        fx.config("anti-abuse.max-events-per-second", 2);
        try {
            // Waits until 5 ms past the next whole second, so all four reports land in one
            // one-second window. For example, at 700 ms into a second it sleeps 305 ms.
            Thread.sleep(1005 - System.currentTimeMillis() % 1000);
            long before = progress("dirt");
            for (int i = 0; i < 4; i++) verb("break", "alice", "dirt");
            // With the limit at 2 a second, two of the four breaks count.
            assertEquals(before + 2, progress("dirt"));
        } finally {
            fx.config("anti-abuse.max-events-per-second", 64);
        }
    }

    @Test
    void xpSourcePaysPerReportButNotForAPlacedBlock() {
        // Each counted break pays 5 XP. A break of a block the player placed pays nothing.
        fx.config("earning.xp-sources.BLOCK_BREAK", 5);
        try {
            long before = xp();
            verb("break", "alice", "cobblestone");
            assertEquals(before + 5, xp());
            verb("place", "alice", "cobblestone");
            verb("break", "alice", "cobblestone");
            assertEquals(before + 5, xp());
        } finally {
            fx.config("earning.xp-sources.BLOCK_BREAK", 0);
        }
    }

    @Test
    void aHeightRangeBelowZeroPaysOnlyDownThere() {
        Player alice = fx.server().player("alice");
        Location home = alice.getLocation();
        fx.config("earning.xp-sources.BLOCK_BREAK", 5);
        // Only y from -64 to 0 pays. Alice starts above that and is moved to y -30 inside it.
        fx.config("earning.conditions", List.of("y: -64..0"));
        try {
            long before = xp();
            verb("break", "alice", "cobblestone"); // at the spawn, above the range
            assertEquals(before, xp());
            alice.teleport(new Location(home.getWorld(), 0, -30, 0));
            verb("break", "alice", "cobblestone");
            assertEquals(before + 5, xp());
        } finally {
            fx.config("earning.conditions", List.of());
            fx.config("earning.xp-sources.BLOCK_BREAK", 0);
            alice.teleport(home);
        }
    }

    private static long xp() {
        return fx.core().passes().of(fx.server().player("alice").getUniqueId()).xp();
    }

    @Test
    void statisticDeltasCarryTheirRemainders() {
        // Walking is reported on the statistics tick, which is run here directly. 1.5 reports 1
        // and keeps 0.5, and the next 0.5 makes the second whole unit.
        long before = progress("walk");
        verb("walk", "alice", "1.5");
        fx.core().statistics().tick();
        fx.server().settle();
        assertEquals(before + 1, progress("walk"));
        verb("walk", "alice", "0.5");
        fx.core().statistics().tick();
        fx.server().settle();
        assertEquals(before + 2, progress("walk"));
    }
}
