package net.lorletix.battlepass.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.battlepass.ServicesFixture;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class DatabaseTest {

    @TempDir
    Path folder;
    Database db;

    /**
     * A proxy Plugin that answers only getDataFolder and returns null for every other method.
     */
    static Plugin pluginIn(File folder) {
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[]{Plugin.class},
                (proxy, method, args) -> method.getName().equals("getDataFolder") ? folder : null);
    }

    @BeforeEach
    void open() throws Exception {
        db = new Database(pluginIn(folder.toFile()), null);
    }

    @AfterEach
    void close() {
        db.close();
    }

    @Test
    void updateCountsDriveUpdateThenInsert() {
        String update = "UPDATE " + db.tWallet + " SET amount = ? WHERE uuid = ?";
        // No row yet, so the update count is 0; a caller inserts only after seeing 0.
        assertEquals(0, db.update(update, 5L, "u1"));
        db.update("INSERT INTO " + db.tWallet + " (uuid, amount, earned, spent) VALUES (?,?,?,?)", "u1", 5L, 0L, 0L);
        // A row whose values do not change still counts: the caller must not insert it twice.
        assertEquals(1, db.update(update, 5L, "u1"));
        // COALESCE turns the sum of an empty table into 0 instead of null.
        assertEquals(5L, db.count("SELECT COALESCE(SUM(amount),0) FROM " + db.tWallet));
    }

    @Test
    void insertReturnsGeneratedKeysAndTakesNulls() {
        String sql = "INSERT INTO " + db.tBoosters + " (uuid, multiplier, source, started_at, expires_at) VALUES (?,?,?,?,?)";
        // Null values are bound for uuid and source; keys are generated in sequence, so the second
        // is one more than the first.
        long first = db.insert(sql, null, 1.5, null, 1L, 0L);
        long second = db.insert(sql, "u1", 2.0, "test", 1L, 0L);
        assertEquals(first + 1, second);
        // A stored null comes back as null from first.
        assertNull(db.first("SELECT uuid FROM " + db.tBoosters + " WHERE id = ?", rs -> rs.getString(1), first));
        // LIMIT takes a bound parameter like any other value.
        assertEquals(2, db.query("SELECT id FROM " + db.tBoosters + " ORDER BY id LIMIT ?", rs -> rs.getLong(1), 5).size());
    }

    @Test
    void schemaVersionIsRecordedAndMetaDeletesOnNull() throws Exception {
        MetaStore meta = new MetaStore(db);
        // Opening the database records the schema version in the meta table.
        assertEquals(String.valueOf(Schema.VERSION), meta.get("schema_version"));
        meta.set("active_season", "s1");
        meta.set("active_season", "s2");
        assertEquals("s2", meta.get("active_season"));
        // Setting null deletes the key, so a later get returns null.
        meta.set("active_season", null);
        assertNull(meta.get("active_season"));
        // Tables are kept across a reopen.
        db.close();
        // Reopening the same folder keeps the tables and the recorded version.
        db = new Database(pluginIn(folder.toFile()), null);
        assertEquals(String.valueOf(Schema.VERSION), new MetaStore(db).get("schema_version"));
    }

    @Test
    void aConnectionDroppedUnderneathIsOpenedAgain() {
        // SHUTDOWN closes the database underneath the open connection; the next query must
        // reconnect.
        db.update("SHUTDOWN");
        assertEquals(1, db.count("SELECT COUNT(*) FROM " + db.tMeta + " WHERE k = ?", "schema_version"));
    }

    @Test
    void aDatabaseThatCannotOpenLeavesNothingToSaveOnShutdown(@TempDir Path other) throws Exception {
        // A directory in the place of the database file stops it from opening; shutting down must
        // then not log a failed save.
        Files.createDirectories(other.resolve("plugins/ShadowBattlePass/storage.mv.db"));
        StandInServer server = ServicesFixture.start(other).server();
        server.stop();
        assertTrue(server.log().stream().noneMatch(line -> line.contains("Could not save")), String.valueOf(server.log()));
    }
}
