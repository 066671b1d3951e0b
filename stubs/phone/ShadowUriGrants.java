package phone;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the phone's URI grants, which Robolectric lacks (its ContentResolver persists any
 * URI): as on a phone, a persistable permission is only kept for a storage URI that the document
 * picker handed out; any other throws SecurityException.
 */
@Implements(ContentResolver.class)
public class ShadowUriGrants extends ShadowContentResolver {

    @Implementation
    @Override
    protected void takePersistableUriPermission(Uri uri, int modeFlags) {
        if (ExternalStorageProvider.AUTHORITY.equals(uri.getAuthority())
                && !((ExternalStorageProvider) getProvider(uri)).isGranted(uri)) {
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
        super.takePersistableUriPermission(uri, modeFlags);
    }
}
