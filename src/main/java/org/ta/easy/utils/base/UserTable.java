/*
 * Defines the user table, which holds the current user's names, email, phone, code, picture and
 * token, together with its content URI and a default projection. SQLiteContentProvider creates it
 * through onCreate and calls onUpgrade once per version step. Steps 20 and 21 drop the table and
 * rebuild it empty.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * таблица с информацией о текущем пользователе
 */
public class UserTable extends SQLiteTableProvider {
    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", SQLiteContentProvider.AUTHORITY, UserTable.TABLE_NAME));
    private static final String TAG = "UserTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "user";

    /**
     * Конструктор класса
     */
    UserTable() {
        super(UserTable.getTableName(), true);
    }

    /**
     * Leaves out ID and PICTURE, so the picture blob is read only when a caller asks for it
     * explicitly.
     */
    public static String[] getProjection() {
        return new String[]{UserTable.Columns.PHONE,
                UserTable.Columns.CODE,
                UserTable.Columns.TOKEN,
                UserTable.Columns.FNAME,
                UserTable.Columns.LNAME,
                UserTable.Columns.MNAME,
                UserTable.Columns.EMAIL};
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Apart from the ID, PHONE is the only NOT NULL column, so an insert without a phone value
        // fails. The INTEGER PRIMARY KEY ID aliases rowid, which the provider's row URIs use.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "[" + Columns.FNAME + "] TEXT," +
                "[" + Columns.LNAME + "] TEXT," +
                "[" + Columns.MNAME + "] TEXT," +
                "[" + Columns.EMAIL + "] TEXT," +
                "[" + Columns.PHONE + "] TEXT NOT NULL," +
                "[" + Columns.CODE + "] CHAR(8)," +
                "[" + Columns.PICTURE + "] BLOB," +
                "[" + Columns.TOKEN + "] TEXT);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // An upgrade from version 21 or lower passes through case 20 or 21. For example, 19 to 23
        // calls steps 19 to 23 and hits both cases, rebuilding the table twice and losing stored
        // user data. Starting from 22 or 23, no step changes the table.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(UserTable.TAG, "Database version 1 or less is not updatable.");
                return;
            case 2:
                Log.i(UserTable.TAG, "Database version 2 or less is not updatable.");
                return;
            case 20:
            case 21:
                // Dropping first lets the following CREATE TABLE, which has no IF NOT EXISTS,
                // succeed.
                db.execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
                // Uses the same columns as onCreate, so an upgraded database and a freshly created
                // one have the same table.
                db.execSQL("CREATE TABLE [" + getTableName() + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                        "[" + Columns.FNAME + "] TEXT," +
                        "[" + Columns.LNAME + "] TEXT," +
                        "[" + Columns.MNAME + "] TEXT," +
                        "[" + Columns.EMAIL + "] TEXT," +
                        "[" + Columns.PHONE + "] TEXT NOT NULL," +
                        "[" + Columns.CODE + "] CHAR(8)," +
                        "[" + Columns.PICTURE + "] BLOB," +
                        "[" + Columns.TOKEN + "] TEXT);");
                return;
            default:
                return;
        }
    }

    @Override
    public Uri getBaseUri() {
        return UserTable.CONTENT_URI;
    }

    public static String getTableName() {
        return UserTable.TABLE_NAME;
    }

    public interface Columns {
        /**
         * Same column name as ServicesTable.Columns.ID; in this table it is the INTEGER PRIMARY
         * KEY.
         */
        String ID = "srv_id";
        String FNAME = "fname";
        String LNAME = "lname";
        String MNAME = "mname";
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
        /**
         * Stored as a BLOB column.
         */
        String PICTURE = "ava";
        String TOKEN = "token";
        /**
         * id первичного ключа, если он существует
         */
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
    }
}
