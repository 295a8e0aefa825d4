package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * Базовый класс таблицы (или представления) для SQLiteContentProvider
 */
public abstract class SQLiteTableProvider {
    private final String mName;
    private final boolean mIsTable;

    /**
     * @param name    имя таблицы в базе
     * @param isTable false для представления: вставка, изменение и удаление запрещены
     */
    public SQLiteTableProvider(final String name, final boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    public boolean isTable() {
        return mIsTable;
    }

    public abstract Uri getBaseUri();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public Cursor query(final SQLiteDatabase db, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return rowid новой записи
     * @throws SQLException если SQLite отказал (повтор ключа, нет обязательного значения)
     */
    public long insert(final SQLiteDatabase db, final ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(mName, null, values);
        } catch (final android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Вставляет все ряды или ни одного
     *
     * @return количество вставленных рядов
     * @throws SQLException если SQLite отказал хотя бы одному ряду
     */
    public int bulkInsert(final SQLiteDatabase db, final ContentValues[] values) throws SQLException {
        db.beginTransaction();
        try {
            for (final ContentValues row : values) {
                insert(db, row);
            }
            db.setTransactionSuccessful();
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    public int update(final SQLiteDatabase db, final ContentValues values, final String selection, final String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }

    public int delete(final SQLiteDatabase db, final String selection, final String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }
}
