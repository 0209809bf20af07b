/*
 * Serves one cached update file to other apps through a content uri: file and uri name the same
 * fixed file and address, openFile hands out a read-only descriptor for it, and query reports its
 * name and size. Requests for any other uri get nothing, and delete, insert and update throw.
 */
package de.mivatro.sela;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// A provider that serves a single file, so the installer gets a readable
// uri for the downloaded update.
public final class ApkProvider extends ContentProvider {
    static File file(Context c) {
        return new File(c.getCacheDir(), "Mias-Meds.apk");
    }

    static Uri uri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + ".updates/"
                + "Mias-Meds.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact uri built by uri() with plain mode "r" is accepted; "rw", "w" or a
        // different path end in FileNotFoundException.
        if (!uri(getContext()).equals(uri) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args,
                        String sort) {
        if (!uri(getContext()).equals(uri)) return null;
        // A null projection means the caller wants the default openable columns, display name then
        // size.
        if (cols == null) {
            cols = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor c = new MatrixCursor(cols);
        MatrixCursor.RowBuilder row = c.newRow();
        for (String col : cols) {
            if (OpenableColumns.SIZE.equals(col)) {
                // File.length reports 0 when the file does not exist yet, so the size column reads
                // 0 before a download.
                row.add(file(getContext()).length());
            } else if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                row.add("Mias-Meds.apk");
            } else {
                // Requested columns the provider does not know are still returned, holding null,
                // so the row matches the projection.
                row.add(null);
            }
        }
        return c;
    }

    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
    @Override public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
