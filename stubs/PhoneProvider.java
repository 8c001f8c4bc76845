/*
 * Stand-in for the phone's own content providers, which Robolectric doesn't have: SMS and MMS
 * (content://sms, content://mms), contacts (the phone-number filter lookup
 * content://com.android.contacts/data/phones/filter/NUMBER, giving display_name) and the call log
 * (content://call_log/calls). Register it under each authority with
 * Robolectric.setupContentProvider(PhoneProvider.class, authority). It holds the rows that a test
 * inserts in a small SQLite table each and answers queries, their selections included, from them;
 * an insert notifies the uri's observers as the phone's providers do.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person INTEGER, body TEXT,"
                + " date INTEGER, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, msg_box INTEGER DEFAULT 1, read INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, new INTEGER DEFAULT 1,"
                + " date INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "sms":
                return "sms";
            case "mms":
                return "mms";
            case "call_log":
                return "calls";
            default:
                return "contacts";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        String box = null;
        if (!path.isEmpty() && "inbox".equals(path.get(0))) {
            box = "sms".equals(table) ? "type = 1" : "msg_box = 1";
        }
        // Contact lookups ignore the caller's selection and sort order and match the number
        // exactly, whereas the phone's filter lookup compares numbers loosely.
        if ("contacts".equals(table)) {
            // data/phones/filter/NUMBER
            return db.query(table, projection, "number = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        String where = box == null ? selection
                : selection == null ? box : "(" + box + ") AND (" + selection + ")";
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int rows = db.update(table(uri), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes notify no observers here, unlike the phone's providers.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the phone's providers return a MIME type.
        return null;
    }
}
