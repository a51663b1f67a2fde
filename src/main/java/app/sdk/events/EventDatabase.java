/*
 * Stores pending analytics events as JSON text rows in a SQLite table and returns them as one
 * batch for upload. One EventDatabase instance, created by the first getInstance call, wraps a
 * shared EventDatabaseHelper built on the application context. Each operation opens the writable
 * database, does its work, then closes both the database and the helper, so no connection is kept
 * between calls. Every insert is followed by trimTable. The same file also holds the mkto_inapp
 * campaign table.
 */
package app.sdk.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class EventDatabase {

    /**
     * Process-wide singleton set on the first getInstance call; contexts passed in later are
     * ignored.
     */
    public static EventDatabase instance;

    public static EventDatabaseHelper sharedHelper;

    public EventDatabaseHelper helper;

    public SQLiteDatabase database;

    public Context context;

    /**
     * Queried in this order, so the row id is read from column 0 and the payload from column 1.
     */
    public String[] columns = {ID, EVENT_PAYLOAD};

    private static final String ID = " _id ";

    private static final String EVENT_PAYLOAD = "event";

    private static final String TABLE_NAME = "vessel_events";


    public EventDatabase(final Context context) {
        this.context = context;
        this.helper = EventDatabaseHelper.getInstance(this.context);
    }

    public static synchronized EventDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new EventDatabase(context);
        }
        return instance;
    }

    /**
     * Inserts one payload row, then trims the table on the same open connection. If the helper
     * yields no database, the call only closes and returns.
     */
    public void saveEvent(final String event) {
        synchronized (EventDatabase.this) {
            if (TextUtils.isEmpty(event)) {
                return;
            }

            this.openDatabase();
            if (this.database != null) {
                final ContentValues values = new ContentValues();
                values.put(EVENT_PAYLOAD, event);
                this.database.insert(TABLE_NAME, null, values);

                this.trimTable(this.database, TABLE_NAME);
            }
            this.closeDatabase();
        }
    }

    /**
     * getWritableDatabase is called only when there is no connection or the previous one was
     * closed, so repeated calls within one operation reuse the connection.
     */
    public void openDatabase() {
        synchronized (this) {
            if (this.helper != null &&
                    (this.database == null || !this.database.isOpen())) {
                this.database = this.helper.getWritableDatabase();
            }
        }
    }

    /**
     * Because the helper is closed as well as the database, the next openDatabase gets a fresh
     * connection from getWritableDatabase.
     */
    public void closeDatabase() {
        synchronized (this) {
            if (this.helper != null) {
                this.helper.close();
            }

            if (this.database != null && this.database.isOpen()) {
                this.database.close();
                this.database = null;
            }
        }
    }

    /**
     * Reads every stored row in one pass and puts a newline between payloads, with none before the
     * first or after the last. For example, rows 1 {a} and 2 {b} give payload {a}, newline, {b},
     * and ids 1 and 2. An empty table gives an empty payload with no ids. A null result means no
     * database could be opened.
     */
    public synchronized EventBatch readEvents() {
        this.openDatabase();
        if (this.database == null) {
            this.closeDatabase();
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        final Cursor cursor = this.database.query(
                TABLE_NAME, this.columns,
                null, null, null,
                null, null);
        cursor.moveToFirst();
        boolean prependNewLine = true;
        final List<String> ids = new ArrayList<String>();
        while (!cursor.isAfterLast()) {
            if (!prependNewLine) {
                builder.append('\n');
            }
            final String event = cursor.getString(1);
            builder.append(event);
            ids.add(cursor.getString(0));
            prependNewLine = false;
            cursor.moveToNext();
        }
        cursor.close();
        this.closeDatabase();

        return new EventBatch(builder.toString(), ids.toArray(new String[ids.size()]));
    }

    /**
     * When there are more than 500 rows, walks them in query order and deletes removable ones
     * until 500 remain or the rows run out. A row is removable only if its event_type is non-empty
     * and is not push, init or user, so the table can stay above 500. For example, with 503 rows
     * whose first is init and next three are checkpoints, the three checkpoints are deleted. The
     * deletes share one transaction, and a payload that is not valid JSON rolls back all of them.
     */
    public final void trimTable(final SQLiteDatabase database, final String tableName) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                database.beginTransaction();
                cursor = database.query(tableName, new String[]{ID, EVENT_PAYLOAD}, null, null, null, null, null);
                if (cursor.getCount() > 500) {
                    cursor.moveToFirst();
                    int position = cursor.getCount();
                    SQLiteStatement statement = database.compileStatement("DELETE from " + tableName + " where  _id = ?");
                    // push, init and user events are never dropped
                    while (position > 500
                            && !cursor.isAfterLast()) {
                        final String payload = cursor.getString(1);
                        final JSONObject eventPayload = new JSONObject(payload);
                        final String eventType = eventPayload.optString("event_type", "");
                        if (!TextUtils.isEmpty(eventType)
                                && !eventType.equalsIgnoreCase("push")
                                && !eventType.equalsIgnoreCase("init")
                                && !eventType.equalsIgnoreCase("user")) {
                            statement.bindLong(1, cursor.getLong(0));
                            statement.execute();
                            position--;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("MKTO", "Failed to close & save all session");
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the rows whose ids came from a readEvents batch, binding each id to one compiled
     * statement.
     */
    public synchronized void deleteEvents(final String[] ids) {
        this.openDatabase();
        final SQLiteStatement statement = this.database.compileStatement("delete from " + TABLE_NAME + " where " + ID + " =?");
        for (final String id : ids) {
            statement.bindString(1, id);
            statement.execute();
        }

        this.closeDatabase();
    }

    /**
     * Sets mkto_is_enable to -1 for the campaign. recordAppOpen's re-enable update skips rows with
     * that value, so the campaign stays off in later sessions.
     */
    public synchronized void disableInApp(String campaignId) {
        this.openDatabase();
        final ContentValues values = new ContentValues();
        values.put("mkto_is_enable", -1);
        this.database.update("mkto_inapp", values,
                "campaignId=?",
                new String[]{String.valueOf(campaignId)});
        this.closeDatabase();
    }

    public static class EventDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "marketo";

        private static final int DATABASE_VERSION = 2;

        public static synchronized EventDatabaseHelper getInstance(final Context context) {
            if (sharedHelper == null) {
                sharedHelper = new EventDatabaseHelper(context.getApplicationContext());
            }
            return sharedHelper;
        }

        public EventDatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            database.execSQL("create table " + TABLE_NAME + "( "
                    + ID + " INTEGER PRIMARY KEY, " + EVENT_PAYLOAD + " TEXT NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS mkto_inapp"
                    + " ("
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "inapp_msg TEXT NOT NULL, "
                    + "campaignId TEXT NOT NULL unique, "
                    + "mkto_inapp_start_at TEXT NOT NULL, "
                    + "mkto_inapp_endtime TEXT NOT NULL, "
                    + "mkto_inapp_trigger_event TEXT NOT NULL, "
                    + "mkto_is_enable INTEGER NOT NULL, "
                    + "mkto_is_paused INTEGER NOT NULL, "
                    + "mkto_inapp_frequency TEXT NOT NULL);");
        }

        /**
         * Any version change drops both tables and recreates them, so pending events and stored
         * in-app campaigns are lost.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                              final int newVersion) {

            if (oldVersion != newVersion) {
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                database.execSQL("DROP TABLE IF EXISTS mkto_inapp");
                onCreate(database);
            }
        }
    }
}
