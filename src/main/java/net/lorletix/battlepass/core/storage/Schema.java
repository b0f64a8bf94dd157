/*
 * Builds the SQL that sets up the plugin's tables and secondary indexes, with every table name
 * taken from fields on the given Database. statements returns the CREATE TABLE text for the caller
 * to run, while createIndexes runs its own index statements through a supplied Statement. All
 * table statements use IF NOT EXISTS, so running them again on an existing database is harmless,
 * but it also never changes the columns of a table that already exists. The tables must exist
 * before createIndexes runs, because an index on a missing table fails and that failure is
 * swallowed.
 */
package net.lorletix.battlepass.core.storage;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The table layout, in one place.
 */
public final class Schema {

    /** Version of the table layout. */
    public static final int VERSION = 1;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Schema() {}

    /**
     * Returns one statement per table in a fixed order. There are no foreign keys, so the order is
     * not needed for correctness. Timestamps are stored as BIGINT columns, and uuid columns are
     * CHAR(36), which fits the 36-character text form of a UUID.
     */
    static List<String> statements(Database db) {
        List<String> sql = new ArrayList<>();

        // Key/value table: keys up to 64 characters, values up to 255 characters or null.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tMeta
                + " (k VARCHAR(64) NOT NULL PRIMARY KEY,v VARCHAR(255) NULL)");

        // One row per player uuid; name and locale are optional, and the first_seen and last_seen
        // times default to 0.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPlayers
                + " (uuid CHAR(36) NOT NULL PRIMARY KEY,name VARCHAR(16) NULL,"
                + "first_seen BIGINT NOT NULL DEFAULT 0,last_seen BIGINT NOT NULL DEFAULT 0,"
                + "locale VARCHAR(8) NULL,settings VARCHAR(255) NULL)");

        // --- Pass progress: one row per player per season. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPass
                + " (uuid CHAR(36) NOT NULL,season VARCHAR(64) NOT NULL,xp BIGINT NOT NULL DEFAULT 0,"
                + "tier INT NOT NULL DEFAULT 0,prestige INT NOT NULL DEFAULT 0,tracks VARCHAR(255) NULL,"
                + "unlocked_at BIGINT NOT NULL DEFAULT 0,joined_at BIGINT NOT NULL DEFAULT 0,"
                + "updated_at BIGINT NOT NULL DEFAULT 0,PRIMARY KEY (uuid, season))");

        // What a player took off the tracks. The primary key keeps a tier from being recorded twice.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tClaims
                + " (uuid CHAR(36) NOT NULL,season VARCHAR(64) NOT NULL,track VARCHAR(48) NOT NULL,"
                + "tier INT NOT NULL,choice VARCHAR(64) NULL,claimed_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid, season, track, tier))");

        // --- Quests: assignments per player and cycle. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tQuests
                + " (uuid CHAR(36) NOT NULL,season VARCHAR(64) NOT NULL,quest VARCHAR(96) NOT NULL,"
                + "cycle VARCHAR(24) NOT NULL,progress TEXT NULL,state TINYINT NOT NULL DEFAULT 0,"
                + "assigned_at BIGINT NOT NULL DEFAULT 0,done_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid, quest, cycle))");

        // Which quests a player rolled from each pool, per cycle.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPools
                + " (uuid CHAR(36) NOT NULL,pool VARCHAR(64) NOT NULL,cycle VARCHAR(24) NOT NULL,"
                + "quests TEXT NULL,rerolls INT NOT NULL DEFAULT 0,rolled_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid, pool, cycle))");

        // --- Streaks (per player and kind) and per-season stats. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tStreaks
                + " (uuid CHAR(36) NOT NULL,kind VARCHAR(24) NOT NULL,days INT NOT NULL DEFAULT 0,"
                + "best_days INT NOT NULL DEFAULT 0,last_key VARCHAR(24) NULL,"
                + "total_days INT NOT NULL DEFAULT 0,PRIMARY KEY (uuid, kind))");

        // One counter per player, season and stat name; a second insert with the same three values
        // breaks the primary key, so later changes have to update amount.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tStats
                + " (uuid CHAR(36) NOT NULL,season VARCHAR(64) NOT NULL,stat VARCHAR(48) NOT NULL,"
                + "amount BIGINT NOT NULL DEFAULT 0,PRIMARY KEY (uuid, season, stat))");

        // --- History. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tHistory
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,uuid CHAR(36) NOT NULL,"
                + "season VARCHAR(64) NOT NULL,ts BIGINT NOT NULL,type VARCHAR(24) NOT NULL,"
                + "detail VARCHAR(160) NULL,amount BIGINT NOT NULL DEFAULT 0)");

        // --- Mailbox: reward payloads waiting to be claimed. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tMailbox
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,uuid CHAR(36) NOT NULL,"
                + "season VARCHAR(64) NULL,source VARCHAR(96) NULL,payload TEXT NOT NULL,"
                + "created_at BIGINT NOT NULL,claimed_at BIGINT NOT NULL DEFAULT 0)");

        // --- Boosters: uuid may be null. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tBoosters
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,uuid CHAR(36) NULL,"
                + "multiplier DOUBLE NOT NULL DEFAULT 1,source VARCHAR(96) NULL,"
                + "started_at BIGINT NOT NULL DEFAULT 0,expires_at BIGINT NOT NULL DEFAULT 0)");

        // --- Community: one goal per (challenge, cycle), plus who contributed to it. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tChallenges
                + " (challenge VARCHAR(64) NOT NULL,cycle VARCHAR(24) NOT NULL,"
                + "progress BIGINT NOT NULL DEFAULT 0,goal BIGINT NOT NULL DEFAULT 0,"
                + "started_at BIGINT NOT NULL DEFAULT 0,ends_at BIGINT NOT NULL DEFAULT 0,"
                + "state TINYINT NOT NULL DEFAULT 0,PRIMARY KEY (challenge, cycle))");

        // One row per player per (challenge, cycle), so more contributions from the same player
        // must add to amount rather than insert a new row. paid is a small integer flag that
        // defaults to 0.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tContrib
                + " (challenge VARCHAR(64) NOT NULL,cycle VARCHAR(24) NOT NULL,"
                + "uuid CHAR(36) NOT NULL,amount BIGINT NOT NULL DEFAULT 0,"
                + "paid TINYINT NOT NULL DEFAULT 0,PRIMARY KEY (challenge, cycle, uuid))");

        // --- Wallet: one balance per player, shared across seasons. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tWallet
                + " (uuid CHAR(36) NOT NULL PRIMARY KEY,amount BIGINT NOT NULL DEFAULT 0,"
                + "earned BIGINT NOT NULL DEFAULT 0,spent BIGINT NOT NULL DEFAULT 0)");

        // bought counts how often a player took an entry in a season; the key allows only one row
        // per (uuid, season, entry).
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPurchases
                + " (uuid CHAR(36) NOT NULL,season VARCHAR(64) NOT NULL,entry VARCHAR(96) NOT NULL,"
                + "bought INT NOT NULL DEFAULT 0,last_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid, season, entry))");

        // --- Teams: shared progress, with a per-member claim ledger. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTeams
                + " (team VARCHAR(64) NOT NULL,season VARCHAR(64) NOT NULL,"
                + "xp BIGINT NOT NULL DEFAULT 0,tier INT NOT NULL DEFAULT 0,"
                + "updated_at BIGINT NOT NULL DEFAULT 0,PRIMARY KEY (team, season))");

        // The key includes both uuid and tier, so each member can record a given tier once per
        // team and season, independently of the other members.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTeamClaims
                + " (team VARCHAR(64) NOT NULL,season VARCHAR(64) NOT NULL,uuid CHAR(36) NOT NULL,"
                + "tier INT NOT NULL,claimed_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (team, season, uuid, tier))");

        // --- Cross-server sync: an event log every server reads from. ---
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tSync
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,server VARCHAR(48) NOT NULL,"
                + "type VARCHAR(32) NOT NULL,payload VARCHAR(512) NULL,created_at BIGINT NOT NULL)");

        // The caller owns executing these; nothing here touches the database.
        return sql;
    }

    /** Secondary indexes. Failures creating them are ignored. */
    private static List<String> indexes(Database db) {
        // Index names are fixed; only the table names come from db.
        List<String> sql = new ArrayList<>();
        // Leads with season so rows for one season can be read in xp order.
        sql.add("CREATE INDEX idx_bp_pass_board ON " + db.tPass + " (season, xp)");
        sql.add("CREATE INDEX idx_bp_quests_state ON " + db.tQuests + " (uuid, cycle, state)");
        sql.add("CREATE INDEX idx_bp_quests_cycle ON " + db.tQuests + " (cycle)");
        sql.add("CREATE INDEX idx_bp_claims_player ON " + db.tClaims + " (uuid, season)");
        sql.add("CREATE INDEX idx_bp_mailbox_open ON " + db.tMailbox + " (uuid, claimed_at)");
        sql.add("CREATE INDEX idx_bp_boosters_live ON " + db.tBoosters + " (expires_at)");
        sql.add("CREATE INDEX idx_bp_history_player ON " + db.tHistory + " (uuid, ts)");
        sql.add("CREATE INDEX idx_bp_stats_season ON " + db.tStats + " (season, stat)");
        sql.add("CREATE INDEX idx_bp_streaks_best ON " + db.tStreaks + " (kind, best_days)");
        sql.add("CREATE INDEX idx_bp_sync_read ON " + db.tSync + " (id, created_at)");
        sql.add("CREATE INDEX idx_bp_players_name ON " + db.tPlayers + " (name)");
        return sql;
    }

    /** Adds the indexes that do not exist yet. */
    static void createIndexes(Database db, Statement statement) {
        // The engine is checked once per call, before the loop.
        boolean ifNotExists = indexIfNotExists(statement);
        for (String sql : indexes(db)) {
            try {
                // Each index runs on its own, so one failure does not stop the ones after it.
                statement.executeUpdate(ifMissing(sql, ifNotExists));
            } catch (SQLException ignored) {
                // Already there, or the engine does not do the short form. Both harmless: lookups
                // still work, they are just slower on very large tables.
            }
        }
    }

    /**
     * Only engines whose product name starts with "H2" get the IF NOT EXISTS form. A name such as
     * "MySQL", a null name, or an error reading metadata gives false, so the plain statement runs
     * and a repeat fails harmlessly inside createIndexes.
     */
    private static boolean indexIfNotExists(Statement statement) {
        try {
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            return engine != null && engine.startsWith("H2");
        } catch (SQLException unknown) {
            return false;
        }
    }

    /** Adds IF NOT EXISTS to index statements on engines that support it. */
    private static String ifMissing(String sql, boolean supported) {
        // Without support the statement is returned unchanged.
        if (!supported) {
            return sql;
        }
        // "CREATE INDEX " is not a prefix of this form, so the two checks cannot both match.
        if (sql.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        }
        // Example: "CREATE INDEX idx_bp_quests_cycle ON t (cycle)" becomes "CREATE INDEX IF NOT
        // EXISTS idx_bp_quests_cycle ON t (cycle)".
        if (sql.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        }
        // The prefix match is case-sensitive and exact, so any other spelling or spacing passes
        // through unchanged.
        return sql;
    }
}
