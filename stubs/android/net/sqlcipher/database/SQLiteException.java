/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the SQLCipher for Android
 * AAR's native library can't load under Robolectric on the JVM). NO ENCRYPTION in this stand-in:
 * the errors it carries come from the platform's android.database.sqlite.
 */
package net.sqlcipher.database;

/**
 * Thrown by the stand-in database classes when SQLite reports an error. The platform's
 * android.database.sqlite.SQLiteException is handed on as the cause, so callers that catch
 * SQLCipher's type see every SQLite failure.
 */
public class SQLiteException extends android.database.SQLException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
