package net.lorletix.battlepass.core.storage;

/**
 * Small key/value store on the meta table (active season, hologram places...).
 * Every call goes straight to the database.
 */
public final class MetaStore {

    private final Database db;

    public MetaStore(Database db) {
        this.db = db;
    }

    /** The stored value, or null. */
    public String get(String key) {
        return db.first("SELECT v FROM " + db.tMeta + " WHERE k = ?", rs -> rs.getString(1), key);
    }

    /** Stores the value; null deletes the key. */
    public void set(String key, String value) {
        if (value == null) {
            db.update("DELETE FROM " + db.tMeta + " WHERE k = ?", key);
            return;
        }
        if (db.update("UPDATE " + db.tMeta + " SET v = ? WHERE k = ?", value, key) <= 0) {
            db.update("INSERT INTO " + db.tMeta + " (k, v) VALUES (?,?)", key, value);
        }
    }
}
