/*
 * Defines the services table for SQLiteContentProvider: its content URI, column names and the SQL
 * that creates it. The provider calls onCreate when a new database is built, calls onUpgrade once
 * per version step, and uses getBaseUri as the URI it notifies after inserts.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * Таблица с информацией о сервисах
 */
public final class ServicesTable extends SQLiteTableProvider {
    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    /**
     * Built from the provider authority and TABLE_NAME, giving the same path that uriMatcher maps
     * to this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", SQLiteContentProvider.AUTHORITY, ServicesTable.TABLE_NAME));
    private static final String TAG = "ServicesTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "services";

    /**
     * Конструктор класса
     */
    ServicesTable() {
        super(ServicesTable.getTableName(), true);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Because srv_id is declared INTEGER PRIMARY KEY, SQLite makes it an alias of rowid, so
        // the provider's rowid=? lookups address this column. IF NOT EXISTS makes a repeated call
        // a no-op.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + getTableName() + "] (" +
                "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL," +
                "[" + Columns.IP + "] TEXT NOT NULL," +
                "[" + Columns.FORMAT + "] CHAR(5) NOT NULL," +
                "[" + Columns.DETAIL + "] CHAR(6) NOT NULL);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The switch sees one version step at a time, and no step alters this table, so upgrades
        // keep its rows and schema unchanged.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(ServicesTable.TAG, "Database version 1 or less is not updatable.");
                return;
            case 2:
                Log.i(ServicesTable.TAG, "Database version 2 or less is not updatable.");
                return;
            default:
                //TODO: добавить возможность обновления таблицы
                return;
        }
    }

    @Override
    public Uri getBaseUri() {
        return ServicesTable.CONTENT_URI;
    }

    /**
     * Column names used both in the CREATE statement and by callers building projections and
     * ContentValues.
     */
    public interface Columns {
        String ID = "srv_id";
        /**
         *  сюда записываем NET или LOC т.е. HTTP или HTTPS
         */
        String PROTOCOL = "web";
        /**
         *  сюда записываем белый IP или локальный IP
         */
        String IP = "srv_ip";
        /**
         * Формат для json-обработки
         */
        String FORMAT = "srv_f";
        /**
         * Информация о сервисе
         */
        String DETAIL = "srv_info";
        /**
         * id первичного ключа, если он существует
         */
        String ROWID = SQLiteContentProvider.GLOB_TABLES_ROWID;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
