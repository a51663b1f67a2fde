/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. The SQLCipher for Android AAR
 * that the registry serves ships its SQLite as Android native code, which can't load under
 * Robolectric on the JVM, so this replacement hands every call on to the platform's
 * android.database.sqlite.SQLiteDatabase (which Robolectric runs).
 *
 * NO ENCRYPTION: the database file is plain, unencrypted SQLite. Passwords and "PRAGMA key" /
 * "PRAGMA rekey" statements are ignored.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

/**
 * An open database, wrapping one platform database. Platform SQLite errors are handed on as
 * {@link SQLiteException}, the type SQLCipher's callers catch.
 */
public class SQLiteDatabase {

    /**
     * SQLCipher's hook for making custom cursors. This stand-in always makes its own cursors, so
     * a factory given to {@link SQLiteOpenHelper} is not used (the app passes null).
     */
    public interface CursorFactory {
    }

    /**
     * Statements that set or change the encryption key, which has no meaning without encryption.
     */
    private static final Pattern KEY_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(key|rekey)\\b", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase platform;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase platform) {
        this.platform = platform;
    }

    /**
     * SQLCipher loads its native libraries here. The stand-in uses the platform's SQLite, which is
     * always there, so there is nothing to load.
     * @param context application context
     */
    public static void loadLibs(Context context) {
    }

    /**
     * @return the platform database this one hands on to
     */
    android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return platform;
    }

    public boolean isOpen() {
        return platform.isOpen();
    }

    public void close() {
        platform.close();
    }

    public void execSQL(String sql) {
        run(() -> {
            platform.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        run(() -> {
            platform.execSQL(sql, bindArgs);
            return null;
        });
    }

    /**
     * Executes a statement as given. "PRAGMA key" and "PRAGMA rekey" are skipped, because this
     * database is not encrypted.
     * @param sql one SQL statement
     */
    public void rawExecSQL(String sql) {
        if (KEY_PRAGMA.matcher(sql).find()) {
            return;
        }
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return run(() -> new PlatformCursor(platform.rawQuery(sql, selectionArgs)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return run(() -> new PlatformCursor(platform.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return run(() -> new PlatformCursor(platform.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit)));
    }

    /**
     * @return the new row's id, or -1 on error (as SQLCipher and the platform both do)
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return run(() -> platform.insert(table, nullColumnHack, values));
    }

    /**
     * @return the number of rows changed
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return run(() -> platform.update(table, values, whereClause, whereArgs));
    }

    /**
     * @return the number of rows deleted
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return run(() -> platform.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        run(() -> {
            platform.beginTransaction();
            return null;
        });
    }

    public void setTransactionSuccessful() {
        platform.setTransactionSuccessful();
    }

    public void endTransaction() {
        run(() -> {
            platform.endTransaction();
            return null;
        });
    }

    /**
     * Runs one platform call, handing a platform SQLite error on as SQLCipher's type.
     */
    static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * A platform cursor under SQLCipher's cursor type.
     */
    private static final class PlatformCursor extends CursorWrapper implements Cursor {
        PlatformCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
