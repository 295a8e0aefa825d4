/*
 * Declares the "companies" table, which holds one TEXT setting value per srv_id, and its content
 * URI under the shared provider authority. onCreate runs CREATE TABLE IF NOT EXISTS, and so does
 * the upgrade path for target versions 13 and 21. Because of that, upgrading never drops stored
 * rows here. getProjection lists the two data columns.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class CompanyTable extends SQLiteTableProvider {
    private static final String TAG = "CompaniesTable";

    private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    protected static final String TABLE_NAME = "companies";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
    public static String getTableName() { return TABLE_NAME; }

    CompanyTable() { super(TABLE_NAME, true); }

    public interface Columns {
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
        String ID = "srv_id";
        String JSON = "setting";
    }

    /**
     * A new array is built on each call, with ID first and JSON second.
     */
    public static String[] getProjection() {
        return new String[]{Columns.ID, Columns.JSON};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is an INTEGER PRIMARY KEY, so it is the table's row id, and inserting a second
        // row with the same srv_id fails with a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS ["+ TABLE_NAME + "] (" +
                "["+ Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
                "["+ Columns.JSON + "] TEXT" +
        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a target version of 13 or 21 runs SQL, and IF NOT EXISTS keeps an existing table
        // and its rows as they are; all other targets only log or do nothing.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 13:
            case 21:
                db.execSQL("CREATE TABLE IF NOT EXISTS ["+ TABLE_NAME + "] (" +
                        "["+ Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
                        "["+ Columns.JSON + "] TEXT" +
                        ");");
            break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }
}
