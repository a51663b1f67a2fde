/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. The SQLCipher for Android
 * AAR's native library can't load under Robolectric on the JVM, so this replacement hands on to
 * the platform's android.database.sqlite.SQLiteOpenHelper (which Robolectric runs).
 *
 * NO ENCRYPTION: the database file is plain, unencrypted SQLite. The password given to
 * getWritableDatabase / getReadableDatabase is ignored.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens, creates and upgrades one named database file, calling {@link #onCreate} for a new file
 * and {@link #onUpgrade} when the stored schema version is older than the one given here.
 */
public abstract class SQLiteOpenHelper {

    private final PlatformHelper platformHelper;

    /**
     * The wrapper handed out for the platform database that is open now, so every caller (and
     * onCreate / onUpgrade) sees the same object until it is closed.
     */
    private SQLiteDatabase database;

    /**
     * @param context context whose database folder holds the file
     * @param name file name of the database
     * @param factory not used by the stand-in (see {@link SQLiteDatabase.CursorFactory})
     * @param version schema version, 1 or more
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        platformHelper = new PlatformHelper(context, name, version);
    }

    /**
     * Called when the database file is new, to create its tables.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called when the file's schema version is older than the helper's.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens the database for reading and writing, creating or upgrading it first if needed.
     * @param password ignored: the stand-in does not encrypt
     * @return the open database
     * @throws SQLiteException if the file can't be opened
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(SQLiteDatabase.run(platformHelper::getWritableDatabase));
    }

    /**
     * @param password ignored: the stand-in does not encrypt
     */
    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return getWritableDatabase((String) null);
    }

    /**
     * Opens the database, read-only only when it can't be opened for writing.
     * @param password ignored: the stand-in does not encrypt
     * @return the open database
     * @throws SQLiteException if the file can't be opened
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(SQLiteDatabase.run(platformHelper::getReadableDatabase));
    }

    /**
     * @param password ignored: the stand-in does not encrypt
     */
    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return getReadableDatabase((String) null);
    }

    /**
     * Closes the open database, if any. The next get...Database call opens it again.
     */
    public synchronized void close() {
        platformHelper.close();
        database = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase platform) {
        if (database == null || database.getPlatformDatabase() != platform) {
            database = new SQLiteDatabase(platform);
        }
        return database;
    }

    /**
     * The platform helper that does the opening, handing its create and upgrade calls back to
     * this helper's abstract methods.
     */
    private final class PlatformHelper extends android.database.sqlite.SQLiteOpenHelper {

        PlatformHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
