package net.lorletix.battlepass.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.util.Ids;

import org.bukkit.plugin.Plugin;

/**
 * The plugin's storage: a local H2 file in the data folder, or MySQL/MariaDB when
 * {@code storage.mysql.enabled} is on.
 *
 * <p>One connection, used under a lock, so the async timers and the main thread can
 * both call in. SQL errors come out as {@link IllegalStateException} naming the statement.</p>
 */
public final class Database {

    /** Reads one row; may throw, like every {@link ResultSet} getter. */
    @FunctionalInterface
    public interface Mapper<T> {
        T map(ResultSet row) throws SQLException;
    }

    /** File name of the local database, in the data folder (H2 adds {@code .mv.db}). */
    private static final String LOCAL_FILE = "storage";

    /*
     * H2 in MySQL mode runs the same statements the services send to MySQL
     * (AUTO_INCREMENT, TINYINT, LEAST, LIMIT ?), with lower-case names as MySQL on Linux.
     */
    private static final String H2_OPTIONS = ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    // Table names, read by Schema and by the services.
    public final String tMeta;
    public final String tPlayers;
    public final String tPass;
    public final String tClaims;
    public final String tQuests;
    public final String tPools;
    public final String tStreaks;
    public final String tStats;
    public final String tHistory;
    public final String tMailbox;
    public final String tBoosters;
    public final String tChallenges;
    public final String tContrib;
    public final String tWallet;
    public final String tPurchases;
    public final String tTeams;
    public final String tTeamClaims;
    public final String tSync;

    private final Object lock = new Object();
    private final String prefix;
    private final boolean local;
    private final String url;
    private final String user;
    private final String password;
    private final String description;
    private Connection connection;

    public Database(Plugin plugin, ConfigFile config) throws Exception {
        prefix = Ids.tablePrefix(config == null ? null : config.getString("storage.table-prefix", "bp_"));
        tMeta = prefix + "meta";
        tPlayers = prefix + "players";
        tPass = prefix + "pass";
        tClaims = prefix + "claims";
        tQuests = prefix + "quests";
        tPools = prefix + "pools";
        tStreaks = prefix + "streaks";
        tStats = prefix + "stats";
        tHistory = prefix + "history";
        tMailbox = prefix + "mailbox";
        tBoosters = prefix + "boosters";
        tChallenges = prefix + "challenges";
        tContrib = prefix + "contributions";
        tWallet = prefix + "wallet";
        tPurchases = prefix + "purchases";
        tTeams = prefix + "teams";
        tTeamClaims = prefix + "team_claims";
        tSync = prefix + "sync";

        local = config == null || !config.getBool("storage.mysql.enabled", false);
        if (local) {
            File folder = plugin.getDataFolder();
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IllegalStateException("cannot create the data folder " + folder);
            }
            Class.forName("org.h2.Driver");
            url = "jdbc:h2:file:" + new File(folder, LOCAL_FILE).getAbsolutePath() + H2_OPTIONS;
            user = "sa";
            password = "";
            description = "H2, local file " + LOCAL_FILE + ".mv.db";
        } else {
            String host = config.getString("storage.mysql.host", "localhost");
            int port = config.getInt("storage.mysql.port", 3306, 1, 65_535);
            String name = config.getString("storage.mysql.database", "battlepass");
            String options = config.getString("storage.mysql.options", "useSSL=false");
            // Il driver MySQL viene con Paper; MariaDB solo se il server lo porta al suo posto.
            String scheme = driverPresent("com.mysql.cj.jdbc.Driver") || !driverPresent("org.mariadb.jdbc.Driver")
                    ? "mysql" : "mariadb";
            // Both drivers report matched rows (not changed rows) by default: the UPDATE-then-INSERT
            // callers rely on that count.
            url = "jdbc:" + scheme + "://" + host + ":" + port + "/" + name
                    + (options == null || options.isBlank() ? "" : "?" + options);
            user = config.getString("storage.mysql.username", "root");
            password = config.getString("storage.mysql.password", "");
            description = ("mysql".equals(scheme) ? "MySQL " : "MariaDB ") + host + ":" + port + "/" + name;
        }

        synchronized (lock) {
            connection = open();
            try (Statement statement = connection.createStatement()) {
                for (String sql : Schema.statements(this)) {
                    statement.executeUpdate(sql);
                }
                Schema.createIndexes(this, statement);
            } catch (SQLException e) {
                close();
                throw e;
            }
        }
        // Which layout the tables follow, for later versions that change it.
        String version = String.valueOf(Schema.VERSION);
        if (update("UPDATE " + tMeta + " SET v = ? WHERE k = ?", version, "schema_version") <= 0) {
            update("INSERT INTO " + tMeta + " (k, v) VALUES (?,?)", "schema_version", version);
        }
    }

    private static boolean driverPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** The open connection, opened again when the server has dropped it (idle timeout). Called under the lock. */
    private Connection connection() throws SQLException {
        if (connection == null) {
            throw new SQLException("the database is closed");
        }
        if (!connection.isValid(5)) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Already gone.
            }
            connection = open();
        }
        return connection;
    }

    private static void bind(PreparedStatement statement, Object... params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                statement.setNull(i + 1, Types.NULL);
            } else {
                statement.setObject(i + 1, params[i]);
            }
        }
    }

    private static IllegalStateException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL failed (" + e.getMessage() + "): " + sql, e);
    }

    // ===== Queries =====

    /** Every row, mapped; a mapper may return null (kept in the list). */
    public <T> List<T> query(String sql, Mapper<T> mapper, Object... params) {
        synchronized (lock) {
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                bind(statement, params);
                List<T> rows = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        rows.add(mapper.map(rs));
                    }
                }
                return rows;
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    /** The first row, mapped, or null when there is none. */
    public <T> T first(String sql, Mapper<T> mapper, Object... params) {
        synchronized (lock) {
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? mapper.map(rs) : null;
                }
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    /** The first column of the first row as a number (COUNT, SUM); 0 when there is no row. */
    public long count(String sql, Object... params) {
        Long value = first(sql, rs -> rs.getLong(1), params);
        return value == null ? 0L : value;
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the rows it matched. */
    public int update(String sql, Object... params) {
        synchronized (lock) {
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    /** Runs an INSERT and returns the generated key, or -1 when the table has none. */
    public long insert(String sql, Object... params) {
        synchronized (lock) {
            try (PreparedStatement statement = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, params);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    return keys.next() ? keys.getLong(1) : -1L;
                }
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    /** Runs one statement for each row, in a single transaction. */
    public void batch(String sql, List<Object[]> rows) {
        if (rows == null || rows.isEmpty()) return;
        synchronized (lock) {
            try {
                Connection c = connection();
                c.setAutoCommit(false);
                try (PreparedStatement statement = c.prepareStatement(sql)) {
                    for (Object[] row : rows) {
                        bind(statement, row);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                    c.commit();
                } catch (SQLException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    // ===== State =====

    /** Human-readable summary for the banner and diagnostics. */
    public String description() {
        return description + " (tables " + prefix + "*)";
    }

    /** True for the local H2 file: nothing else can share it. */
    public boolean usingLocalFile() {
        return local;
    }

    /** Closes the connection; later calls fail. */
    public void close() {
        synchronized (lock) {
            if (connection == null) return;
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Closing anyway.
            }
            connection = null;
        }
    }
}
