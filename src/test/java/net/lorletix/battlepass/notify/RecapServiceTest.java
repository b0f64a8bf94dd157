package net.lorletix.battlepass.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.gui.RecapMenu;
import net.lorletix.battlepass.season.Season;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class RecapServiceTest {

    @TempDir
    Path dir;

    @Test
    void recapsAPastSeasonFromTheTables() throws Exception {
        // Adds a disabled five-tier season "old" beside the fixture's season.
        ServicesFixture fx = ServicesFixture.start(dir, "seasons/old.yml",
                "season:\n  id: old\n  enabled: false\n  tracks: {free: {default: true}}\n  tiers: {count: 5}\n");
        try {
            Database db = fx.core().database();
            String me = UUID.randomUUID().toString();
            // Two players are in "old": this one with 500 XP and one with 900 XP. That puts this
            // player second of 2.
            db.update("INSERT INTO " + db.tPass + " (uuid, season, xp, tier) VALUES (?,?,?,?)", me, "old", 500L, 3);
            db.update("INSERT INTO " + db.tPass + " (uuid, season, xp, tier) VALUES (?,?,?,?)",
                    UUID.randomUUID().toString(), "old", 900L, 4);
            // The per-day XP stat is left out of recap.stats, as the assertion below shows.
            for (Object[] stat : new Object[][]{{"quests_completed", 4L}, {"rewards_claimed", 2L},
                    {"blocks_broken", 7L}, {"xp_day_2024-01-01", 100L}}) {
                db.update("INSERT INTO " + db.tStats + " (uuid, season, stat, amount) VALUES (?,?,?,?)", me, "old", stat[0], stat[1]);
            }
            // Only COINS in "old" counts as earned, giving 30. COINS_SPENT is not earnings, and
            // the 99 belongs to season s1.
            for (Object[] h : new Object[][]{{"old", "COINS", 30L}, {"old", "COINS_SPENT", 5L}, {"s1", "COINS", 99L}}) {
                db.update("INSERT INTO " + db.tHistory + " (uuid, season, ts, type, amount) VALUES (?,?,?,?,?)",
                        me, h[0], 1L, h[1], h[2]);
            }
            RecapService recaps = fx.core().recap();
            Season old = fx.core().seasons().get("old");
            RecapService.Recap recap = recaps.build(UUID.fromString(me), old);

            assertEquals(3, recap.tier());
            assertEquals(5, recap.maxTier());
            assertEquals(2, recap.place());
            assertEquals(2L, recap.participants());
            assertEquals(4L, recap.questsDone());
            assertEquals(30L, recap.coinsEarned());
            assertEquals(Map.of("blocks_broken", 7L, "quests_completed", 4L, "rewards_claimed", 2L), recap.stats());
            // The JSON fields come in a fixed order, and the stats keys are sorted. bestStreak is
            // 0 because no streak data was inserted.
            assertEquals("{\"tier\":3,\"maxTier\":5,\"xp\":500,\"place\":2,\"participants\":2,\"questsDone\":4,"
                    + "\"rewardsClaimed\":2,\"bestStreak\":0,\"coinsEarned\":30,"
                    + "\"stats\":{\"blocks_broken\":7,\"quests_completed\":4,\"rewards_claimed\":2}}", recaps.toJson(recap));
            // A player with no row in the season gets no recap, and toJson passes null through.
            assertNull(recaps.build(UUID.randomUUID(), old));
            assertNull(recaps.toJson(null));
        } finally {
            fx.server().stop();
        }
    }

    @Test
    void theRecapArchiveKeepsEverySeasonClearOfTheBackButton() throws Exception {
        // Four disabled seasons, each with a row for Ann, fill the archive.
        String file = "season:\n  id: %s\n  enabled: false\n  tracks: {free: {default: true}}\n  tiers: {count: 5}\n";
        ServicesFixture fx = ServicesFixture.start(dir, "seasons/a.yml", file.formatted("a"),
                "seasons/b.yml", file.formatted("b"), "seasons/c.yml", file.formatted("c"), "seasons/d.yml", file.formatted("d"));
        try {
            StandInPlayer ann = fx.server().join("Ann");
            Database db = fx.core().database();
            for (String season : List.of("a", "b", "c", "d")) {
                db.update("INSERT INTO " + db.tPass + " (uuid, season, xp, tier) VALUES (?,?,?,?)",
                        ann.getUniqueId().toString(), season, 10L, 0);
            }
            // Opening on "a" must still list all four seasons as maps. The barrier in slot 49
            // (bottom row, middle, of a six-row chest) must not be covered.
            new RecapMenu(fx.core(), ann, fx.core().seasons().get("a")).open();
            // The menu is opened on a later tick.
            fx.server().tick(2);
            String menu = fx.server().describeOpenMenu(ann);
            assertEquals(4, menu.lines().filter(line -> line.contains("MAP x1")).count(), menu);
            assertTrue(menu.contains("49: BARRIER"), menu);

            // The active season s1 is recapped from live data. The title ends with its id, and the
            // 50 XP just added shows.
            fx.core().passes().addXp(ann.getUniqueId(), 50, "test");
            fx.core().recap().show(ann, fx.core().seasons().active());
            fx.server().tick(2);
            menu = fx.server().describeOpenMenu(ann);
            assertTrue(menu.lines().findFirst().orElse("").endsWith("s1") && menu.contains("50 XP"), menu);
        } finally {
            fx.server().stop();
        }
    }
}
