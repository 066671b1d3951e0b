package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the phone's external storage documents provider, which Robolectric lacks. Its
 * "primary" volume is a folder on disk: document "primary:Download/a.jpg" is the file
 * Download/a.jpg in that folder. It does only what the app's calls need: create and delete a
 * document, open one for reading or writing, getType and the display-name query. It also keeps
 * the grants that the picker stand-in hands out (see ShadowUriGrants).
 */
public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private File root;
    private final Set<Uri> grants = new HashSet<>();

    /** Registers the provider with Robolectric, with the given folder as its primary volume. */
    public static void install(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get().root = root;
    }

    /** The tree URI of a folder of the volume, such as "Download/Saver". */
    public static Uri treeUri(String folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + folder);
    }

    /** The file on disk behind a tree or document URI: its last segment is the document id. */
    public File file(Uri uri) {
        String documentId = uri.getLastPathSegment();
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    void grant(Uri uri) {
        grants.add(uri);
    }

    boolean isGranted(Uri uri) {
        return grants.contains(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = file(uri);
        Bundle out = new Bundle();
        if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            File child = new File(file, name);
            try {
                // As on a phone, a taken name gets a number instead of replacing the file.
                for (int n = 1; !child.createNewFile(); n++) {
                    child = new File(file, base + " (" + n + ")" + extension);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create " + name + " in " + uri, e);
            }
            String parentId = uri.getLastPathSegment();
            String childId = parentId + (parentId.endsWith(":") ? "" : "/") + child.getName();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, childId)
                    : DocumentsContract.buildDocumentUri(AUTHORITY, childId));
        } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method) && !file.delete()) {
            throw new IllegalStateException("Failed to delete " + uri);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.exists()) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        return file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
