/*
 * Defines the settings table, which stores one JSON text per unique type string, together with its
 * content URI and a default projection for reading it. SQLiteContentProvider calls onCreate for a
 * new database and onUpgrade once per version step. Some of those steps drop the table and rebuild
 * it.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 *
 * таблица с настройками для программы
 *
 */
public class SettingsTable extends SQLiteTableProvider {
    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", SQLiteContentProvider.AUTHORITY, SettingsTable.TABLE_NAME));
    private static final String TAG = "SettingsTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "settings";

    /**
     * Конструктор класса
     */
    SettingsTable() {
        super(SettingsTable.getTableName(), true);
    }

    /**
     * The default projection reads only the JSON column.
     */
    public static String[] getProjection() {
        return new String[]{SettingsTable.Columns.JSON};
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The UNIQUE constraint on TYPE allows at most one row per setting type, so inserting a
        // second row with the same type fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                "[" + Columns.JSON + "] TEXT);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Cases without a return fall through: step 1 logs and then runs the step-7 create, and
        // step 9 rebuilds the table and then runs step 11. Upgrading from 8 to 23 calls steps 8
        // through 23, so steps 9 and 11 both run and the table ends with the layout onCreate
        // builds, with no rows.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(SettingsTable.TAG, "Database version 1 or less is not updatable.");
            case 7:
                // IF NOT EXISTS leaves an existing settings table unchanged, so this step only
                // matters when the table is absent.
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT);");
                return;
            case 9:
                db.execSQL("DROP TABLE " + getTableName() + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL ," +
                        "[" + Columns.JSON + "] TEXT);");
            case 11:
                // Any step that reaches here discards every stored setting and recreates the
                // layout that onCreate uses.
                db.execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT);");
                return;
            default:
                //TODO: добавить возможность обновления таблицы
                return;
        }
    }

    @Override
    public Uri getBaseUri() {
        return SettingsTable.CONTENT_URI;
    }

    public static String getTableName() {
        return SettingsTable.TABLE_NAME;
    }

    public interface Columns {

        /**
         * id первичного ключа, если он существует
         */
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
        /**
         * тип настройки
         */
        String TYPE = "val";
        /**
         * json-данные настройки
         */
        String JSON = "title";

        /**
         * ***не используется***
         */
        @Deprecated
        String ID = "srv_id";
    }
}
