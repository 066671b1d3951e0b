package phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's document pickers, which Robolectric lacks. It answers the activity's
 * pending request as a user would by choosing a folder of the storage stand-in: ACTION_CREATE_DOCUMENT
 * with a new document named by EXTRA_TITLE in that folder, ACTION_OPEN_DOCUMENT_TREE with the
 * folder's tree, each granted for reading and writing.
 */
public final class DocumentPicker {
    private DocumentPicker() {}

    /** Answers the pending picker request of the activity with the folder (such as "Download/Saver"). */
    public static Uri answer(Activity activity, String folder) throws FileNotFoundException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Uri tree = ExternalStorageProvider.treeUri(folder);
        ExternalStorageProvider storage = (ExternalStorageProvider) ShadowContentResolver.getProvider(tree);
        storage.file(tree).mkdirs();
        Uri picked = tree;
        if (Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) {
            Uri parent = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, DocumentsContract.getTreeDocumentId(tree));
            picked = DocumentsContract.createDocument(activity.getContentResolver(), parent, request.getType(), request.getStringExtra(Intent.EXTRA_TITLE));
        }
        storage.grant(picked);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        return picked;
    }
}
