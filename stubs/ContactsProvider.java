package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Host stand-in: Robolectric has no contacts provider. This one serves authority com.android.contacts
 * for the Phone and Email data URIs: rows put in through insert are kept in SQLite, one table for
 * both kinds, and queries honour the caller's projection and sort order.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (kind TEXT, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", uri.getLastPathSegment());
        return ContentUris.withAppendedId(uri, db.insert("data", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("data", projection, "kind = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
