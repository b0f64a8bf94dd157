package net.lorletix.battlepass.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.storage.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardServiceTest {

    @TempDir
    Path dir;

    @Test
    void ordersTheTopAndCountsPlacesBeyondIt() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir);
        try {
            fx.config("leaderboard.size", 10);
            Database db = fx.core().database();
            UUID last = null;
            // Twelve players with XP 990, 980, … down to 880. p1 leads, and last ends as p12 with
            // 880.
            for (int i = 1; i <= 12; i++) {
                last = UUID.randomUUID();
                db.update("INSERT INTO " + db.tPass + " (uuid, season, xp, tier) VALUES (?,?,?,?)",
                        last.toString(), "s1", 1000L - i * 10, 1);
                db.update("INSERT INTO " + db.tPlayers + " (uuid, name) VALUES (?,?)", last.toString(), "p" + i);
            }
            // This row is in another season and has the highest XP. It must not appear on this
            // board or be counted.
            db.update("INSERT INTO " + db.tPass + " (uuid, season, xp) VALUES (?,?,?)", UUID.randomUUID().toString(), "old", 5000L);
            LeaderboardService board = fx.core().leaderboard();
            board.refresh();

            List<LeaderboardService.Row> top = board.top("xp", 100);
            // The board is capped at leaderboard.size (10), even when 100 rows are asked for.
            assertEquals(10, top.size());
            assertEquals("p1", top.get(0).name());
            assertEquals(990L, top.get(0).value());
            assertEquals(10, top.get(9).place());
            assertEquals("p10", board.at("xp", 10).name());
            assertNull(board.at("xp", 11));
            // p12 is outside the top 10 but still gets its exact place. The 12 participants leave
            // out the other season's row.
            assertEquals(12, board.exactPlace(last));
            assertEquals(12L, board.participants());
        } finally {
            fx.server().stop();
        }
    }
}
