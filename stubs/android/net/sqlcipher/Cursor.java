/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the SQLCipher for Android AAR's native library
 * can't load under Robolectric on the JVM). NO ENCRYPTION: the rows come from the platform's
 * android.database.sqlite, unencrypted.
 */
package net.sqlcipher;

/**
 * A result set of the stand-in {@link net.sqlcipher.database.SQLiteDatabase}. It is the platform
 * cursor interface under SQLCipher's name, so callers read rows with the usual moveTo.../get...
 * methods.
 */
public interface Cursor extends android.database.Cursor {
}
