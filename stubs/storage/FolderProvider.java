/*
 * Stand-in for the device's storage and its system folder picker, not part of the app: a
 * ContentProvider that serves a local folder as a document tree that DocumentFile.fromTreeUri
 * reads. Document ids are absolute paths. Registered under Robolectric by serve().
 */
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "storage.folders";

    /** Registers the provider and returns the tree URI that the picker hands back for folder. */
    public static Uri serve(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File doc = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor rows = new MatrixCursor(projection);
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? doc.listFiles() : new File[] {doc};
        if (files == null) return rows;
        Arrays.sort(files);
        for (File f : files) {
            if (!f.exists()) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = column(f, projection[i]);
            rows.addRow(row);
        }
        return rows;
    }

    private static Object column(File f, String name) {
        switch (name) {
            case Document.COLUMN_DOCUMENT_ID: return f.getAbsolutePath();
            case Document.COLUMN_DISPLAY_NAME: return f.getName();
            case Document.COLUMN_MIME_TYPE: return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            case Document.COLUMN_SIZE: return f.length();
            case Document.COLUMN_LAST_MODIFIED: return f.lastModified();
            default: return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and every file opens read-only, whereas a real DocumentsProvider
        // passes the requested mode on to openDocument.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // This stub has no MIME type for any URI, unlike a DocumentsProvider, which answers
        // getType with the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
