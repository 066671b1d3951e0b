/*
 * Tests the Recent tab. History entries, kept as a JSON array in the file_history preference, are
 * listed newest first with icons, dates and counts. addHistoryEntry merges a quick repeat and caps
 * the list. Search filters the rows, and the clear, export, view, share, copy, remove and delete
 * actions act on the list, the stored preference and the files on disk. Entries are written either
 * directly by storeHistory or through addHistoryEntry before startOnTab(1) opens the tab.
 */
package com.solratro.photoandvideosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// A tall screen, so that every row of the list is laid out.
@Config(qualifiers = "h1000dp")
public class RecentFragmentTest extends AppTestCase {
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Stores history entries as the app does; the stored order is not the newest-first one. */
    private void storeHistory(Object... fields) throws Exception {
        // Each entry takes five arguments: name, type, MIME type, folder and age in milliseconds.
        // fileUri is left empty.
        JSONArray history = new JSONArray();
        // Each pass uses one group of five; a count that is not a multiple of five throws
        // ArrayIndexOutOfBoundsException at fields[i + 4].
        for (int i = 0; i < fields.length; i += 5) {
            // Ages must be passed as long literals such as 60_000L, because the (long) cast of a
            // boxed Integer throws ClassCastException. The timestamp is now minus the age, so 10 *
            // DAY makes an entry ten days old.
            history.put(new JSONObject().put("fileName", fields[i]).put("fileType", fields[i + 1]).put("mimeType", fields[i + 2])
                    .put("saveLocation", fields[i + 3]).put("fileUri", "")
                    .put("timestamp", System.currentTimeMillis() - (long) fields[i + 4]));
        }
        // Replaces the whole history in the preferences file the app reads, before any activity
        // starts.
        prefs.edit().putString("file_history", history.toString()).apply();
    }

    /**
     * Presses the positive button of the latest AlertDialog, which the clear, delete and remove
     * confirmations use, then runs what the click posted.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsHistoryNewestFirstWithCounts() throws Exception {
        // The stored order is PDF, image, video. Ages of ten days, one minute and two days make
        // the newest-first order cat.jpg, clip.mp4, report.pdf.
        storeHistory("report.pdf", "PDF", "application/pdf", "Documents", 10 * DAY,
                "cat.jpg", "Image", "image/jpeg", "Downloads", 60_000L,
                "clip.mp4", "Video", "video/mp4", "Movies", 2 * DAY);
        MainActivity activity = startOnTab(1);
        RecyclerView rows = rows(activity);
        assertEquals(3, rows.getChildCount());
        String[] names = {"cat.jpg", "clip.mp4", "report.pdf"};
        int[] icons = {R.drawable.ic_file_image, R.drawable.ic_file_video, R.drawable.ic_file_pdf};
        for (int i = 0; i < 3; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], text(row, R.id.file_name));
            ImageView icon = row.findViewById(R.id.file_type_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        View newest = rows.getChildAt(0);
        // The one-minute-old entry is dated with the Today prefix.
        assertTrue(text(newest, R.id.save_date).startsWith("Today, "));
        assertEquals("Image", text(newest, R.id.file_type));
        // The location text is a leading symbol and a space followed by the folder name.
        assertEquals("\ud83d\udcc1 Downloads", text(newest, R.id.save_location));
        // The total counts all three entries. This week counts the one-minute and two-day entries
        // but not the ten-day one, which gives 2.
        assertEquals("3", text(activity, R.id.total_files_count));
        assertEquals("2", text(activity, R.id.this_week_count));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void historyDropsARepeatWithinASecondAndKeepsTheNewestHundred() throws Exception {
        // Two entries with the same name, added back to back, fall within one second of each
        // other, so only one remains and it holds the later folder.
        RecentFragment.addHistoryEntry(context, "cat.jpg", "Image", "image/jpeg", "Downloads", "");
        RecentFragment.addHistoryEntry(context, "cat.jpg", "Image", "image/jpeg", "Pictures", "");
        JSONArray history = new JSONArray(prefs.getString("file_history", "[]"));
        assertEquals(1, history.length());
        assertEquals("Pictures", history.getJSONObject(0).getString("saveLocation"));

        // With cat.jpg stored, 100 more entries make 101. The list keeps 100, newest at index 0,
        // so cat.jpg drops off and file0.txt ends up last.
        for (int i = 0; i < 100; i++) {
            RecentFragment.addHistoryEntry(context, "file" + i + ".txt", "Text", "text/plain", "Documents", "");
        }
        history = new JSONArray(prefs.getString("file_history", "[]"));
        assertEquals(100, history.length());
        assertEquals("file99.txt", history.getJSONObject(0).getString("fileName"));
        assertEquals("file0.txt", history.getJSONObject(99).getString("fileName"));
    }

    @Test
    public void searchFiltersByNameTypeOrFolderAndClears() throws Exception {
        // Ages of one, two and three seconds.
        storeHistory("cat.jpg", "Image", "image/jpeg", "Downloads", 1000L,
                "clip.mp4", "Video", "video/mp4", "Movies", 2000L,
                "notes.txt", "Text", "text/plain", "Documents", 3000L);
        MainActivity activity = startOnTab(1);
        EditText search = activity.findViewById(R.id.search_edit_text);
        View clear = activity.findViewById(R.id.clear_search);
        // Each query matches one entry through a different field, ignoring case: CAT the name,
        // video the type, docu the folder.
        String[][] queries = {{"CAT", "cat.jpg"}, {"video", "clip.mp4"}, {"docu", "notes.txt"}};
        for (String[] query : queries) {
            search.setText(query[0]);
            // rows() idles the looper, so the filtered list is laid out before its rows are
            // counted.
            RecyclerView rows = rows(activity);
            assertEquals(1, rows.getChildCount());
            assertEquals(query[1], text(rows.getChildAt(0), R.id.file_name));
            assertEquals(View.VISIBLE, clear.getVisibility());
        }
        // A query that matches nothing shows the empty state instead of rows.
        search.setText("nothing like it");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());

        // Clearing empties the search text, hides the clear button and brings back all three rows.
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(3, rows(activity).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void clearEmptiesTheHistoryAfterConfirmation() throws Exception {
        storeHistory("cat.jpg", "Image", "image/jpeg", "Downloads", 1000L);
        MainActivity activity = startOnTab(1);
        // This click only opens the confirmation dialog; the stored history stays unchanged until
        // confirm().
        activity.findViewById(R.id.clear_history_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cat.jpg", new JSONArray(prefs.getString("file_history", "[]")).getJSONObject(0).getString("fileName"));

        confirm();
        // After confirming, the preference holds an empty JSON array; it is not removed.
        assertEquals("[]", prefs.getString("file_history", null));
        assertEquals(0, rows(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals("0", text(activity, R.id.total_files_count));
    }

    @Test
    public void exportSharesTheHistoryAsText() throws Exception {
        // With no history, export only shows a toast and starts nothing.
        MainActivity empty = startOnTab(1);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_state).getVisibility());
        empty.findViewById(R.id.export_history_button).performClick();
        assertEquals("No history to export", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(empty));

        // cat.jpg, one second old, is newer than clip.mp4, two seconds old, and the export body
        // lists cat.jpg first.
        storeHistory("cat.jpg", "Image", "image/jpeg", "Downloads", 1000L, "clip.mp4", "Video", "video/mp4", "Movies", 2000L);
        MainActivity activity = startOnTab(1);
        activity.findViewById(R.id.export_history_button).performClick();
        // The send intent is wrapped in a chooser, so the inner ACTION_SEND is read from
        // EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.indexOf("cat.jpg") < body.indexOf("clip.mp4"));
        assertTrue(body.contains("Location: Movies"));
    }

    @Test
    public void tapViewsTheFileAndOptionsShareOrCopyItsName() throws Exception {
        // Unlike storeHistory, which leaves fileUri empty, this entry points at a real document,
        // so the view and share intents carry its URI.
        Uri uri = document("Download/cat.jpg", "meow");
        RecentFragment.addHistoryEntry(context, "cat.jpg", "Image", "image/jpeg", "Downloads", uri.toString());
        MainActivity activity = startOnTab(1);
        View row = rows(activity).getChildAt(0);

        // Tapping the row starts ACTION_VIEW with the stored URI and MIME type.
        row.performClick();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("image/jpeg", view.getType());

        row.findViewById(R.id.more_options).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("cat.jpg", text(options.getWindow().getDecorView(), R.id.dialog_file_name));
        // Share starts a chooser around ACTION_SEND with the URI as EXTRA_STREAM, and choosing an
        // option dismisses the dialog.
        options.findViewById(R.id.option_share_file).performClick();
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(options.isShowing());

        // The options dialog is opened again, because the share click closed it.
        row.findViewById(R.id.more_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_copy_name).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("cat.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void optionsRemoveAnEntryOrDeleteItsFileAfterConfirmation() throws Exception {
        // keep.jpg is added first, so delete.jpg is newest and sits in row 0.
        Uri keep = document("Download/keep.jpg", "keep");
        Uri delete = document("Download/delete.jpg", "delete");
        RecentFragment.addHistoryEntry(context, "keep.jpg", "Image", "image/jpeg", "Downloads", keep.toString());
        RecentFragment.addHistoryEntry(context, "delete.jpg", "Image", "image/jpeg", "Downloads", delete.toString());
        MainActivity activity = startOnTab(1);

        rows(activity).getChildAt(0).findViewById(R.id.more_options).performClick();
        // Delete only asks for confirmation; the file stays on disk until confirm().
        ShadowDialog.getLatestDialog().findViewById(R.id.option_delete_file).performClick();
        assertTrue(new File(disk.getRoot(), "Download/delete.jpg").exists());
        confirm();
        // Confirming removes the file behind the document URI and its row, which leaves only
        // keep.jpg.
        assertFalse(new File(disk.getRoot(), "Download/delete.jpg").exists());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity).getChildCount());

        rows(activity).getChildAt(0).findViewById(R.id.more_options).performClick();
        // Remove from list empties the history but leaves keep.jpg on disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_remove_from_list).performClick();
        confirm();
        assertEquals("[]", prefs.getString("file_history", null));
        assertEquals(0, rows(activity).getAdapter().getItemCount());
        assertTrue(new File(disk.getRoot(), "Download/keep.jpg").exists());
    }
}
