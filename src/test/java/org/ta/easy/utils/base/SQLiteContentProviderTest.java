/*
 * Exercises the content provider end to end through the application's ContentResolver: schema
 * creation and version, writes and reads on services, the rules each table applies to repeated
 * rows, the read-only authority view, single-row URIs, MIME types, and upgrading a version 12
 * database. Each test expects the database to start empty. Besides the resolver, openDatabase
 * opens the same file directly, either to inspect sqlite_master and the version or to plant an old
 * schema before the provider first touches it.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every call goes through the app's ContentResolver to the provider that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a services row with every column filled, since the version 12 schema marks all five
     * NOT NULL; only id and address vary between rows.
     */
    private static ContentValues service(final int id, final String ip) {
        final ContentValues values = new ContentValues();
        values.put(ServicesTable.Columns.ID, id);
        values.put(ServicesTable.Columns.PROTOCOL, "NET");
        values.put(ServicesTable.Columns.IP, ip);
        values.put(ServicesTable.Columns.FORMAT, "json");
        values.put(ServicesTable.Columns.DETAIL, "info");
        return values;
    }

    /**
     * Stores the first value as its string form, so an id of 7 goes in as "7"; the second value is
     * put as given.
     */
    private static ContentValues pair(final String key, final Object a, final String other, final String b) {
        final ContentValues values = new ContentValues();
        values.put(key, String.valueOf(a));
        values.put(other, b);
        return values;
    }

    /** The values of one column, in the cursor's order. */
    private List<String> column(final Uri uri, final String column, final String selection, final String sortOrder) {
        // Every value is read with getString, so integer columns come back as text, for example an
        // id of 7 as "7".
        final List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, null, sortOrder)) {
            assertNotNull("the provider answers queries", cursor);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    private SQLiteDatabase openDatabase() {
        // The file name must be the provider's own, or the version checks and the planted old
        // schema would hit a separate database.
        return SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db"), null);
    }

    @Test
    public void createsAllTablesAndTheViewOnFirstUse() {
        // This query is the first provider use in the test, and afterwards the file must already
        // hold the tables, the view and version 23.
        assertEquals(0, column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID, null, null).size());
        final List<String> names = new ArrayList<>();
        try (SQLiteDatabase db = openDatabase();
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'view')", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            assertEquals(23, db.getVersion());
        }
        // containsAll tolerates extra entries, such as tables SQLite or Android add on their own.
        assertTrue(names.toString(), names.containsAll(List.of("services", "user", "messages", "settings", "companies", "authority")));
    }

    @Test
    public void servicesInsertQueryUpdateDeleteAndNotify() {
        final List<Uri> changes = new ArrayList<>();
        // Descendant notifications count too, so a change reported on a row URI would also be
        // recorded.
        resolver.registerContentObserver(ServicesTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                changes.add(uri);
            }
        });
        // insert returns the base URI itself, with no row id appended.
        assertEquals(ServicesTable.CONTENT_URI, resolver.insert(ServicesTable.CONTENT_URI, service(3, "10.0.0.3")));
        assertEquals(2, resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(1, "10.0.0.1"), service(2, "10.0.0.2")}));
        // A refused row makes the whole bulk insert store nothing.
        assertEquals(0, resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(4, "10.0.0.4"), service(1, "dup")}));
        // The rolled-back bulk insert left no row 4, and the rows come back ordered by id: 1, 2,
        // 3.
        assertEquals(List.of("10.0.0.1", "10.0.0.2", "10.0.0.3"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.IP, null, ServicesTable.Columns.ID));
        // The selection srv_id>1 keeps rows 2 and 3, and DESC puts 3 first.
        assertEquals(List.of("10.0.0.3", "10.0.0.2"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.IP, ServicesTable.Columns.ID + ">1", ServicesTable.Columns.ID + " DESC"));

        final ContentValues moved = new ContentValues();
        moved.put(ServicesTable.Columns.IP, "10.0.0.9");
        assertEquals(1, resolver.update(ServicesTable.CONTENT_URI, moved, ServicesTable.Columns.ID + "=?", new String[]{"2"}));
        // srv_id<>2 matches rows 1 and 3, so two rows go and only the moved row 2 remains.
        assertEquals(2, resolver.delete(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID + "<>?", new String[]{"2"}));
        assertEquals(List.of("10.0.0.9"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.IP, null, null));
        // Four matches one notification per successful write here: the insert, the bulk insert,
        // the update and the delete, with none from the refused bulk insert.
        assertEquals(4, changes.size());
    }

    @Test
    public void userReadsInProjectionOrderAndAnInsertWithoutPhoneIsOnlyLogged() {
        final ContentValues user = pair(UserTable.Columns.PHONE, "+380001112233", UserTable.Columns.FNAME, "Ivan");
        user.put(UserTable.Columns.ID, 5);
        user.put(UserTable.Columns.EMAIL, "ivan@example.com");
        resolver.insert(UserTable.CONTENT_URI, user);
        // This row has no phone; the test expects the insert to raise nothing yet store no row, so
        // the query below sees only user 5.
        resolver.insert(UserTable.CONTENT_URI, pair(UserTable.Columns.ID, 6, UserTable.Columns.FNAME, "Petro"));
        // getProjection fixes the column order the test relies on: phone at index 0, first name at
        // 3 and email at 6.
        try (Cursor cursor = resolver.query(UserTable.CONTENT_URI, UserTable.getProjection(), null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("+380001112233", cursor.getString(0));
            assertEquals("Ivan", cursor.getString(3));
            assertEquals("ivan@example.com", cursor.getString(6));
        }
    }

    @Test
    public void messagesRefuseARepeatedMessageAndTime() {
        final ContentValues first = pair(MessagesTable.Columns.MESSAGE, "hello", MessagesTable.Columns.TITLE, "first");
        first.put(MessagesTable.Columns.TIME, 1000L);
        final ContentValues again = pair(MessagesTable.Columns.MESSAGE, "hello", MessagesTable.Columns.TITLE, "again");
        again.put(MessagesTable.Columns.TIME, 1000L);
        // The copy keeps the title "again", so the second "again" in the result is this row at
        // time 2000, not the refused one at 1000.
        final ContentValues later = new ContentValues(again);
        later.put(MessagesTable.Columns.TIME, 2000L);
        resolver.insert(MessagesTable.CONTENT_URI, first);
        resolver.insert(MessagesTable.CONTENT_URI, again);
        resolver.insert(MessagesTable.CONTENT_URI, later);
        // Ordered by time, the result shows the repeat at 1000 was refused while the same text at
        // 2000 was stored.
        assertEquals(List.of("first", "again"), column(MessagesTable.CONTENT_URI, MessagesTable.Columns.TITLE, null, MessagesTable.Columns.TIME));
    }

    @Test
    public void settingsKeepOneRowPerType() {
        resolver.insert(SettingsTable.CONTENT_URI, pair(SettingsTable.Columns.TYPE, "theme", SettingsTable.Columns.JSON, "{\"dark\":1}"));
        // A second row for the same type is dropped rather than replacing the first, so the stored
        // JSON stays {"dark":1}.
        resolver.insert(SettingsTable.CONTENT_URI, pair(SettingsTable.Columns.TYPE, "theme", SettingsTable.Columns.JSON, "{\"dark\":0}"));
        // The first projected column of SettingsTable is the one holding the JSON value, as the
        // expected result shows.
        assertEquals(List.of("{\"dark\":1}"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection()[0], null, null));
    }

    @Test
    public void companiesKeepOneRowPerService() {
        resolver.insert(CompanyTable.CONTENT_URI, pair(CompanyTable.Columns.ID, 7, CompanyTable.Columns.JSON, "a"));
        // The repeated id 7 keeps its first value "a" and "b" is dropped, while id 8 is stored
        // normally.
        resolver.insert(CompanyTable.CONTENT_URI, pair(CompanyTable.Columns.ID, 7, CompanyTable.Columns.JSON, "b"));
        resolver.insert(CompanyTable.CONTENT_URI, pair(CompanyTable.Columns.ID, 8, CompanyTable.Columns.JSON, "c"));
        assertEquals(List.of("a", "c"), column(CompanyTable.CONTENT_URI, CompanyTable.Columns.JSON, null, CompanyTable.Columns.ID));
    }

    @Test
    public void authorityViewJoinsServicesWithTheUserAndRefusesWrites() {
        resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(1, "10.0.0.1"), service(2, "10.0.0.2")});
        // The user's id 2 matches only service 2, so the join returns one row carrying that
        // service's address and the user's phone.
        final ContentValues user = pair(UserTable.Columns.ID, 2, UserTable.Columns.PHONE, "+380001112233");
        resolver.insert(UserTable.CONTENT_URI, user);
        try (Cursor cursor = resolver.query(AuthorityView.CONTENT_URI, new String[]{AuthorityView.Columns.IP, AuthorityView.Columns.PHONE}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("10.0.0.2", cursor.getString(0));
            assertEquals("+380001112233", cursor.getString(1));
        }
        // Every write through the view URI, whether insert, update or delete, is refused with
        // SQLiteException.
        assertThrows(SQLiteException.class, () -> resolver.insert(AuthorityView.CONTENT_URI, user));
        assertThrows(SQLiteException.class, () -> resolver.update(AuthorityView.CONTENT_URI, user, null, null));
        assertThrows(SQLiteException.class, () -> resolver.delete(AuthorityView.CONTENT_URI, null, null));
    }

    @Test
    public void anIdUriReadsUpdatesAndDeletesJustThatRow() {
        resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(7, "10.0.0.7"), service(42, "10.0.0.42")});
        // withAppendedId adds the id 42 as the last path segment of the services URI.
        final Uri row = ContentUris.withAppendedId(ServicesTable.CONTENT_URI, 42);
        // The caller's selection is replaced by the id.
        assertEquals(List.of("10.0.0.42"), column(row, ServicesTable.Columns.IP, "1", null));
        final ContentValues moved = new ContentValues();
        moved.put(ServicesTable.Columns.IP, "10.0.0.99");
        // The update passes no selection, yet only row 42 changes, as the next query shows.
        assertEquals(1, resolver.update(row, moved, null, null));
        assertEquals(List.of("10.0.0.7", "10.0.0.99"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.IP, null, ServicesTable.Columns.ID));
        assertEquals(1, resolver.delete(row, null, null));
        // Deleting through the id URI removed only row 42, leaving id 7, read back as text.
        assertEquals(List.of("7"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID, null, null));
    }

    @Test
    public void eachUriHasItsMimeTypeAndAnUnknownUriIsRefused() {
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ServicesTable.CONTENT_URI));
        // A single-row URI reports the same MIME type as its table's base URI.
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ContentUris.withAppendedId(ServicesTable.CONTENT_URI, 1)));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE, resolver.getType(UserTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.MESSAGES_MIME_TYPE, resolver.getType(MessagesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.SETTINGS_MIME_TYPE, resolver.getType(SettingsTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.COMPANY_MIME_TYPE, resolver.getType(CompanyTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.AUTHORITY_MIME_TYPE, resolver.getType(AuthorityView.CONTENT_URI));
        final Uri unknown = Uri.parse("content://" + SQLiteContentProvider.AUTHORITY + "/orders");
        // An unknown path fails differently per call: getType throws IllegalStateException while
        // query throws SQLiteException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void anOlderDatabaseIsUpgradedOnOpen() {
        // Version 12's tables: messages without column defaults, no companies table yet.
        try (SQLiteDatabase db = openDatabase()) {
            // The schema is planted before any provider call in this test, so the provider's first
            // open finds these tables and must upgrade them.
            db.execSQL("CREATE TABLE services (srv_id INTEGER NOT NULL PRIMARY KEY UNIQUE, web CHAR (8) NOT NULL, srv_ip TEXT NOT NULL, srv_f CHAR(5) NOT NULL, srv_info CHAR(6) NOT NULL)");
            db.execSQL("CREATE TABLE user (srv_id INTEGER NOT NULL PRIMARY KEY UNIQUE, phone TEXT NOT NULL)");
            db.execSQL("CREATE TABLE messages (srv_id INTEGER PRIMARY KEY NOT NULL UNIQUE, title TEXT, message TEXT, time INTEGER NOT NULL, type INTEGER(1), ilink TEXT, ord INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE settings (val CHAR (10) NOT NULL UNIQUE, title TEXT)");
            db.execSQL("CREATE VIEW authority AS SELECT a.srv_id, web, srv_ip, srv_f, srv_info, phone FROM services as a INNER JOIN user as b ON a.srv_id = b.srv_id");
            db.execSQL("INSERT INTO settings (val, title) VALUES ('theme', 'kept')");
            // Version 12 is what makes the provider's next open run the upgrade to 23.
            db.setVersion(12);
        }
        // The settings row survives the upgrade, its title value now read through
        // SettingsTable.Columns.JSON.
        assertEquals(List.of("kept"), column(SettingsTable.CONTENT_URI, SettingsTable.Columns.JSON, null, null));
        // The row omits srv_id and ord, which the version 12 messages table requires without
        // defaults; after the upgrade it is stored and ord reads as "0".
        final ContentValues message = pair(MessagesTable.Columns.MESSAGE, "hello", MessagesTable.Columns.TITLE, "no srv_id or ord");
        message.put(MessagesTable.Columns.TIME, 1000L);
        resolver.insert(MessagesTable.CONTENT_URI, message);
        // Version 12 had no companies table, so this insert needs the upgrade to have created it.
        resolver.insert(CompanyTable.CONTENT_URI, pair(CompanyTable.Columns.ID, 7, CompanyTable.Columns.JSON, "a"));
        assertEquals(List.of("0"), column(MessagesTable.CONTENT_URI, MessagesTable.Columns.ORDER_ID, null, null));
        assertEquals(List.of("a"), column(CompanyTable.CONTENT_URI, CompanyTable.Columns.JSON, null, null));
        try (SQLiteDatabase db = openDatabase()) {
            // After the upgrade the file records version 23, the same as a freshly created
            // database.
            assertEquals(23, db.getVersion());
        }
    }
}
