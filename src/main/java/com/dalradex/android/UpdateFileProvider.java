/*
 * Serves the one downloaded update APK from the app's private files directory as a read-only
 * content URI so the system installer can read it. Every entry point first passes the URI through
 * file(), which accepts only one exact URI string and maps it to files/update.apk. query reports a
 * display name and byte size, openFile returns a read-only descriptor, and every write operation
 * throws.
 */
package com.dalradex.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    private File file(Uri uri) {
        // The comparison is on the whole URI string, so any extra path segment, query string or
        // fragment is rejected with IllegalArgumentException.
        String expected = "content://" + getContext().getPackageName() + ".updates/update.apk";
        if (!expected.equals(uri.toString())) throw new IllegalArgumentException("Unknown update URI");
        return new File(getContext().getFilesDir(), "update.apk");
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { file(uri); return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or "rwt" fail before the file is touched.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        File data = file(uri);
        // A null projection defaults to name and size; requested columns other than these two stay
        // null in the row.
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = "DalraDex-update.apk";
            else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = data.length();
        }
        // Exactly one row is returned, and File.length() reports 0 when update.apk is absent.
        cursor.addRow(row);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] whereArgs) { throw new UnsupportedOperationException(); }
}
