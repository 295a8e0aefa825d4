/*
 * Exposes the app's SQLite database as a ContentProvider for the authority taxi.kazatin.provider,
 * routing each content URI to a table object held in the static SCHEMA map. Every data call
 * resolves the URI through uriMatcher to a table name and looks up its SQLiteTableProvider. It
 * then hands query, insert, bulkInsert, update or delete to that object with a database from the
 * shared static helper, and notifies the ContentResolver so observers refresh. The nested
 * SQLiteOpenHelperImpl builds and upgrades the schema by asking each registered table object in
 * turn, inside one transaction. onCreate must run before any data call, since it sets the helper
 * and context those calls use.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Основной провайдер
 */
public class SQLiteContentProvider extends ContentProvider {

    /**
     * Параметры провайдера
     */
    public static final String AUTHORITY = "taxi.kazatin.provider";
    /**
     * getType returns these; each uses the vnd.android.cursor.dir form, so a row URI such as
     * services/5 reports the same directory type as its table.
     */
    public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);
    public static final String AUTHORITY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.authority", AUTHORITY);
    private static final String TAG = "SQLiteContentProvider";
    private static final String DATABASE_NAME = "taxiadmin.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * when the database is next opened.
     */
    private static final int DATABASE_VERSION = 23;
    static final String GLOB_TABLES_ID = "_id";
    /**
     * Row URIs are matched against SQLite's implicit rowid column in query, update and delete, not
     * against a named key column.
     */
    static final String GLOB_TABLES_ROWID = "rowid";
    /**
     * Статичные переменные состояния, нужны для универсальной работы со всеми таблицами
     */
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final int AUTHORITY_VIEW = 106;
    /**
     * Maps a table name to its table object; it is filled once in the static block and read both
     * by the CRUD methods and by the helper when creating or upgrading.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();
    /**
     * Match codes 101–106 must stay distinct and differ from NO_MATCH (-1), since getTableName and
     * getType switch on them.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static, so every instance of this provider shares it; each onCreate replaces it.
     */
    private static SQLiteOpenHelper mHelper;

    static {
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
        SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());


        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
        uriMatcher.addURI(AUTHORITY, AuthorityView.getTableName(), AUTHORITY_VIEW);
        // The "/#" patterns give a row URI such as services/5 the same code as its table URI. The
        // authority view has no such pattern, so its URI with an id gets NO_MATCH and getTableName
        // throws.
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName() + "/#", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName() + "/#", COMPANIES);
    }

    /**
     * Set in onCreate and used to reach the ContentResolver for cursor registration and change
     * notifications.
     */
    private Context mContext;

    /**
     * @param uri запрос
     * @return имя таблицы, к которой совершается запрос
     */
    private static String getTableName(final Uri uri) {
        // A table URI and its row URI give the same code, so whether an id is present is decided
        // separately by hasID.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return ServicesTable.getTableName();
            case USER:
                return UserTable.getTableName();
            case MESSAGES:
                return MessagesTable.getTableName();
            case COMPANIES:
                return CompanyTable.getTableName();
            case SETTINGS:
                return SettingsTable.getTableName();
            case AUTHORITY_VIEW:
                return AuthorityView.getTableName();
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Дали запросу DATABASE_ID?
     *
     * @param uri запрос
     * @return да\нет
     */
    private static boolean hasID(final Uri uri) {
        // True only for exactly two path segments whose second is all digits: user/12 gives true,
        // while user or user/abc give false.
        return uri.getPathSegments() != null && uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }

    /**
     * @param uri URL
     * @return MIMETYPE в рамках таблицы, к которой обратились
     */
    @Override
    public String getType(final Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            case AUTHORITY_VIEW:
                return AUTHORITY_MIME_TYPE;
            default:
                // Unlike getTableName, an unmatched URI here raises IllegalStateException rather
                // than SQLiteException.
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Иннициализация провайдера
     *
     * @return true
     */
    @Override
    public boolean onCreate() {
        try {
            mContext = getContext();
            // Only builds the helper; the database file is opened on the first getReadableDatabase
            // or getWritableDatabase call, and that is when the helper's onCreate or onUpgrade
            // runs.
            mHelper = new SQLiteOpenHelperImpl(getContext());
            return true;
        } catch (final Exception e) {
            // Any failure is rethrown as SQLiteException carrying only the original message.
            throw new SQLiteException(e.getMessage());
        }
    }

    /**
     * Общая функция запроса для всех таблиц БД
     *
     * @param uri           URL
     * @param projection    список столбцов
     * @param selection     условие
     * @param selectionArgs аргументы
     * @param sortOrder     условие сортировки
     * @return объект Cursor c результатами запроса
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (hasID(uri)) {
            // For a row URI the caller's selection and arguments are replaced, not combined:
            // services/5 queries rowid=? with the argument "5".
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        final Cursor cursor = provider.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, sortOrder);
        // Registering the request URI lets a later notifyChange on that URI signal the cursor's
        // observers.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Функция массовой вставки данных
     *
     * @param uri    URL
     * @param values данные
     * @return количество вставленных рядов
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!provider.isTable()) {
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
        }
        int rowID = 0;
        try {
            // rowID holds the count returned by the table's bulkInsert. It stays 0 if that call
            // throws, and a notification on the table's base URI is sent only when the count is
            // positive.
            rowID = provider.bulkInsert(mHelper.getWritableDatabase(), values);
            if (rowID > 0) {
                mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
            }
        } catch (final SQLException e) {
            // Prefixing "" turns a null message into the text "null" before logging.
            Log.e(SQLiteContentProvider.TAG, "" + e.getMessage());
        }
        return rowID;
    }

    /**
     * Функция вставки данны
     *
     * @param uri    URL
     * @param values данные
     * @return URL запроса
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!provider.isTable()) {
            throw new SQLiteException("The action 'insert' is unacceptable on " + table);
        }
        try {
            // The result of the table's insert is not used. On success the request URI itself is
            // returned, and observers of the table's base URI are notified.
            provider.insert(mHelper.getWritableDatabase(), values);
            mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        } catch (final SQLException e) {
            // A refused row is logged, and null tells the caller that nothing was written.
            Log.e(SQLiteContentProvider.TAG, "" + e.getMessage());
            return null;
        }
        return uri;
    }

    /**
     * Функция удаления заданого ряда или рядов
     *
     * @param uri           URL
     * @param selection     условие
     * @param selectionArgs аргументы
     * @return количество удаленных рядов
     */
    @Override
    public int delete(final Uri uri, String selection, String[] selectionArgs) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!provider.isTable()) {
            throw new SQLiteException("The action 'delete' is unacceptable on " + table);
        } else if (hasID(uri)) {
            // As in query, a row URI overrides any selection passed in, so only that rowid is
            // deleted.
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        final int count = provider.delete(mHelper.getWritableDatabase(), selection, selectionArgs);
        if (count > 0) {
            // Deletes and updates notify the request URI, which for a row URI is that row, while
            // inserts notify the table's base URI.
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Функция обновления данных
     *
     * @param uri           URL
     * @param values        данные
     * @param selection     условие
     * @param selectionArgs аргументы
     * @return количество обновленных рядов
     */
    @Override
    public int update(final Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider  = SCHEMA.get(table);
        if (provider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!provider.isTable()) {
            throw new SQLiteException("The action 'update' is unacceptable on " + table);
        } else if (hasID(uri)) {
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // The selection passed on is the caller's, or rowid=? when the URI names a row.
        final int count = provider.update(mHelper.getWritableDatabase(), values, selection, selectionArgs);
        if (count > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Основной хелпер к базе данных SQLITE
     */
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {

        SQLiteOpenHelperImpl(final Context context) {
            // A null CursorFactory means the default cursor implementation is used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * @param db дескриптор базы данных
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // All tables are created in one transaction: if any CREATE fails, endTransaction runs
            // without setTransactionSuccessful and every table is rolled back.
            db.beginTransaction();
            try {
                doTableCreate(ServicesTable.getTableName(), db);
                doTableCreate(UserTable.getTableName(), db);
                doTableCreate(MessagesTable.getTableName(), db);
                doTableCreate(SettingsTable.getTableName(), db);
                doTableCreate(CompanyTable.getTableName(), db);
                doTableCreate(AuthorityView.getTableName(), db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * @param db         дескриптор базы данных
         * @param oldVersion текущая версия базы
         * @param newVersion версия базы для обновления
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);
            // The upgrades of all tables share one transaction, so a failure in any table undoes
            // the steps already applied to the others.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(MessagesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(CompanyTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(AuthorityView.getTableName(), db, oldVersion, newVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * @param table имя таблицы
         * @param db    дескриптор базы данных
         */
        private void doTableCreate(final String table, final SQLiteDatabase db) {
            // A name missing from SCHEMA is skipped without error.
            if (SCHEMA.containsKey(table)) {
                final SQLiteTableProvider provider = SCHEMA.get(table);
                if (provider != null) {
                    provider.onCreate(db);
                }
            }
        }

        /**
         * @param table      имя таблицы
         * @param db         дескриптор базы данных
         * @param oldVersion текущая версия базы
         * @param newVersion версия базы для обновления
         */
        private void doTableUpgrade(final String table, final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            if (SCHEMA.containsKey(table)) {
                final SQLiteTableProvider provider = SCHEMA.get(table);
                if (provider != null) {
                    // Each table's onUpgrade is called once per version from oldVersion to
                    // newVersion inclusive, with that version as its newVersion argument, so
                    // tables switch on single steps; going from 22 to 23 calls it with 22 and then
                    // 23.
                    for (int i = oldVersion; i <= newVersion; ++i) {
                        provider.onUpgrade(db, oldVersion, i);
                    }
                }
            }
        }
    }
}
