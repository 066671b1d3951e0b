/*
 * Tests saving files shared into MainActivity. One file goes through ACTION_CREATE_DOCUMENT and
 * several through ACTION_OPEN_DOCUMENT_TREE. DocumentPicker.answer answers the picker request,
 * after which the copy runs and the activity finishes. Each save is checked on disk, in the
 * file_history preference, in toasts and on the Home and Recent tabs. Recreation while the picker
 * is open, a stored default folder without permission, plain text, an app-private file and a
 * cancelled picker are covered too.
 */
package com.solratro.photoandvideosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import phone.DocumentPicker;
import phone.ExternalStorageProvider;

public class SaveSharedFilesTest extends AppTestCase {

    private Intent shareOf(Uri uri, String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * peek reads the pending picker request without taking it off the queue, unlike
     * getNextStartedActivityForResult.
     */
    private Intent request(Activity activity) {
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    /**
     * Two file URIs with different extensions, shared together under the catch-all type.
     */
    private Intent shareOfTwoFiles() throws Exception {
        File first = disk.newFile("first.txt");
        File second = disk.newFile("second.mp4");
        Files.write(first.toPath(), "one".getBytes());
        Files.write(second.toPath(), "two".getBytes());
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second))));
    }

    @Test
    public void oneSharedFileIsSavedAsTheDocumentThePickerCreates() throws Exception {
        // The picker request suggests the shared file's name and carries its MIME type.
        MainActivity activity = share(shareOf(document("Pictures/cat.jpg", "meow"), "image/jpeg"));
        Intent request = request(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("cat.jpg", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/jpeg", request.getType());

        // answer returns the created document URI, which the history entry later holds as fileUri.
        Uri saved = DocumentPicker.answer(activity, "Download");
        // The copy runs off the main thread, so the test loops until the activity finishes.
        waitUntilFinished(activity);
        assertEquals("meow", read("Download/cat.jpg"));
        assertTrue(ShadowToast.showedToast("File saved"));
        assertTrue(activity.isFinishing());
        JSONObject entry = new JSONArray(prefs.getString("file_history", "[]")).getJSONObject(0);
        assertEquals("cat.jpg", entry.getString("fileName"));
        assertEquals("Image", entry.getString("fileType"));
        assertEquals(saved.toString(), entry.getString("fileUri"));
    }

    @Test
    public void oneSharedFileWithoutATypeIsListedOnRecent() throws Exception {
        File report = disk.newFile("report.pdf");
        Files.write(report.toPath(), "pdf".getBytes());
        MainActivity activity = share(shareOf(Uri.fromFile(report), "*/*"));
        DocumentPicker.answer(activity, "Download");
        waitUntilFinished(activity);
        assertEquals("pdf", read("Download/report.pdf"));

        RecyclerView rows = rows(startOnTab(1));
        assertEquals(1, rows.getChildCount());
        assertEquals("report.pdf", text(rows.getChildAt(0), R.id.file_name));
        assertEquals("File", text(rows.getChildAt(0), R.id.file_type));
    }

    @Test
    public void severalSharedFilesGoIntoThePickedFolderAndCountOnHome() throws Exception {
        MainActivity activity = share(shareOfTwoFiles());
        // Two streams make MainActivity ask for a folder tree rather than a single document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request(activity).getAction());

        DocumentPicker.answer(activity, "Download/Saver");
        waitUntilFinished(activity);
        assertEquals("one", read("Download/Saver/first.txt"));
        assertEquals("two", read("Download/Saver/second.mp4"));
        assertTrue(ShadowToast.showedToast("2 file(s) saved."));
        // Each file gets its own history entry, and each records the picked folder path.
        JSONArray history = new JSONArray(prefs.getString("file_history", "[]"));
        assertEquals(2, history.length());
        assertEquals("Download/Saver", history.getJSONObject(0).getString("saveLocation"));

        // A new activity reads the counter from preferences, so Home shows 2, one per saved file.
        MainActivity home = startOnTab(0);
        assertEquals("2", text(home, R.id.saved_files_count));
    }

    @Test
    public void aShareIsPickedForOnceAndSavedWhenTheActivityIsRecreatedMeanwhile() throws Exception {
        // A rotation or a theme change while the picker is open
        MainActivity activity = recreate(share(shareOfTwoFiles()));
        // The activity was recreated before the picker answered; the new one takes the answer
        // without starting a second picker, which the assertNull checks.
        DocumentPicker.answer(activity, "Download/Saver");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        waitUntilFinished(activity);
        assertEquals("one", read("Download/Saver/first.txt"));
        assertEquals("two", read("Download/Saver/second.mp4"));
        assertTrue(ShadowToast.showedToast("2 file(s) saved."));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultFolderThatLostItsPermissionIsTurnedOffAndThePickerAsked() throws Exception {
        // A default folder is stored with no permission granted for it. The share turns the
        // setting off, falls back to the single-document picker and stays open.
        prefs.edit().putBoolean("use_default_folder", true)
                .putString("default_save_folder", ExternalStorageProvider.treeUri("Download").toString()).apply();
        MainActivity activity = share(shareOf(document("Pictures/cat.jpg", "meow"), "image/jpeg"));
        assertFalse(prefs.getBoolean("use_default_folder", true));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request(activity).getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusesTextPrivateFilesAndACancelledPicker() throws Exception {
        // A plain text share is refused with a toast, and the activity finishes.
        MainActivity text = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals("Shared content is plain text and not a file.", ShadowToast.getTextOfLatestToast());
        assertTrue(text.isFinishing());

        // A file in the app's own data directory is not saved, so the share ends with No files to
        // save.
        File secret = new File(context.getApplicationInfo().dataDir, "secret.txt");
        secret.getParentFile().mkdirs();
        Files.write(secret.toPath(), "private".getBytes());
        MainActivity privateFile = share(shareOf(Uri.fromFile(secret), "text/plain"));
        assertEquals("No files to save.", ShadowToast.getTextOfLatestToast());
        assertTrue(privateFile.isFinishing());

        MainActivity cancelled = share(shareOf(document("Pictures/cat.jpg", "meow"), "image/jpeg"));
        // The picker request is answered with RESULT_CANCELED and no data, as backing out does;
        // nothing is added to the history.
        shadowOf(cancelled).receiveResult(request(cancelled), Activity.RESULT_CANCELED, null);
        assertEquals("Save cancelled or no folder selected.", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
        assertEquals("[]", prefs.getString("file_history", "[]"));
    }
}
