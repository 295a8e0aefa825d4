/*
 * Defines the "authority" SQLite view, which joins services rows to user rows on srv_id and is
 * addressed by a content URI under the shared provider authority. onCreate creates the view.
 * onUpgrade rebuilds it only when the target version is 11; for versions 0 to 2 it only logs.
 * Columns names the view's columns for callers.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class AuthorityView extends SQLiteTableProvider {
    public interface Columns {
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
        String FNAME = "fname";
        String LNAME = "lname";
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
        String ID = "srv_id";
        String DETAIL = "srv_info";
        String IP = "srv_ip";
        String PROTOCOL = "web";
        String FORMAT = "srv_f";
    }

    private static final String TAG = "AuthorityView";

    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    protected static final String TABLE_NAME = "authority";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public static String getTableName() { return TABLE_NAME; }

    AuthorityView() { super(TABLE_NAME, false); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only srv_id needs the "a." prefix because both tables have it; every other listed column
        // must exist in just one table or SQLite rejects the view as ambiguous. INNER JOIN leaves
        // out services rows that have no matching user.
        db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT " +
                "a.srv_id, web, srv_ip, srv_f, srv_info, fname, lname, email, phone, code " +
                "FROM services as a " +
                "INNER JOIN user as b " +
                "ON a." + Columns.ID + " = b." + Columns.ID + ";");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch tests newVersion, not oldVersion, so only an upgrade whose target is exactly
        // 11 rebuilds the view; for example, 10 to 12 falls through every case and does nothing.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
            break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
            break;
            // The view is dropped first because CREATE VIEW IF NOT EXISTS alone would keep an
            // older definition unchanged.
            case 11: db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT " +
                        "a.srv_id, web, srv_ip, srv_f, srv_info, fname, lname, email, phone, code " +
                        "FROM services as a " +
                        "INNER JOIN user as b " +
                        "ON a." + Columns.ID + " = b." + Columns.ID + ";");
            break;
        }
    }

    @Override
    public Uri getBaseUri() { return CONTENT_URI; }
}
