/*
 * Declares the "messages" table. Each row holds a title, message text, time, type, image link and
 * order id, and rows are keyed by the pair of message text and time. onCreate builds the current
 * schema. onUpgrade chooses an entry case from the target version and drops and recreates the
 * table one or more times before reaching a break, so stored messages are lost on those upgrades.
 * getProjection lists the columns callers read.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {
    private static final String TAG = "MessageTable";

    private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    protected static final String TABLE_NAME = "messages";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
    public static String getTableName() { return TABLE_NAME; }

    MessagesTable() { super(TABLE_NAME, true); }

    public interface Columns {
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
        String ID = "srv_id";
        String TITLE = "title";
        String MESSAGE = "message";
        /**
         * SERVICE appears only in the version-5 layout; that table is replaced at once when
         * control continues into case 11.
         */
        @Deprecated
        String SERVICE = "taxi";
        String TIME = "time";
        String TYPE = "type";
        String IMG_LNK = "ilink"; //IMAGE LINK
        String ORDER_ID = "ord"; //ORDER_ID
    }

    public static String[] getProjection() {
        // A new array is returned on each call; ROWID and the deprecated SERVICE column are not
        // included, and the current schema has no SERVICE column.
        return new String[]{Columns.ID, Columns.TITLE, Columns.MESSAGE, Columns.TIME, Columns.TYPE, Columns.ORDER_ID, Columns.IMG_LNK};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key is the message text plus time, compared byte for byte, so two rows
        // conflict only when both text and time match exactly; "Hi" and "hi" at the same time are
        // distinct. srv_id is not unique and defaults to 0, while time has no default and must be
        // supplied on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS ["+ TABLE_NAME + "] (" +
                "["+ Columns.ID + "]  INTEGER NOT NULL DEFAULT (0)," +
                "["+ Columns.TITLE + "] TEXT," +
                "["+ Columns.MESSAGE + "] TEXT," +
                "["+ Columns.TIME + "] INTEGER NOT NULL," +
                "["+ Columns.TYPE + "] INTEGER(1)," +
                " ["+ Columns.IMG_LNK + "] TEXT," +
                "["+ Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose: each step rebuilds the table with the next schema
        switch (newVersion) {
            // Trace by target: 2 runs case 2, then case 4, then stops at its break. 5 runs every
            // case from 5 through 23. 11 runs 11, 15, the 16/21 block and 22/23. Targets that are
            // not listed, such as 3 or 12, change nothing.
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                // Each DROP discards every stored row, because no step copies data into the new
                // table.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL" +
                ");");
            // The break below ends this path, so a target of 2 or 4 leaves srv_id as an
            // AUTOINCREMENT key with no composite primary key. None of the later layouts is
            // applied.
            case 4:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
                break;
            // On a target of 5 each intermediate table is created and then dropped by the next
            // case; only the final 22/23 layout remains.
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.SERVICE + "] INTEGER NOT NULL," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL" +
                ");");
            // In this layout srv_id is the sole unique key; the next case replaces it with a table
            // that has no primary key at all.
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL" +
                ");");
            case 15:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "]  INTEGER NOT NULL," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL" +
                ");");
            case 16:
            // The braces only scope the block; there is no break, so control continues into case
            // 22.
            case 21: {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "] INTEGER NOT NULL," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL, " +
                        "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
                ");");
            }
            // This final layout matches onCreate, so a fresh install and any upgrade that reaches
            // here end up with the same schema.
            case 22:
            case 23:
                // Plain CREATE TABLE without IF NOT EXISTS works here only because the DROP above
                // runs first.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "] INTEGER NOT NULL DEFAULT (0)," +
                        "["+ Columns.TITLE + "] TEXT," +
                        "["+ Columns.MESSAGE + "] TEXT," +
                        "["+ Columns.TIME + "] INTEGER NOT NULL," +
                        "["+ Columns.TYPE + "] INTEGER(1)," +
                        "["+ Columns.IMG_LNK + "] TEXT," +
                        "["+ Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                        "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
                ");");
            break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }
}
