/*
 * Tests the Settings tab. The theme dialog stores the choice, sets AppCompat's default night mode
 * and recreates the activity. The default-folder switch opens the folder picker when no folder is
 * stored, and later shares then go straight to the stored folder. The About section shows the
 * version and reports a missing store app with a toast.
 */
package com.solratro.photoandvideosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import phone.DocumentPicker;

public class SettingsFragmentTest extends AppTestCase {

    @Test
    public void themeChoiceIsStoredAppliedAndShown() {
        // Light is stored before launch, to check that start-up applies the stored theme as
        // MODE_NIGHT_NO.
        prefs.edit().putString("theme", "Light").apply();
        MainActivity activity = startOnTab(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Light", text(activity, R.id.theme_current_value));

        activity.findViewById(R.id.setting_theme_option).performClick();
        // Only the check mark of the current choice is visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.light_theme_check).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dark_theme_check).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.system_theme_check).getVisibility());
        // Choosing Dark stores it and switches night mode to YES, and the activity is recreated,
        // so the old instance ends up destroyed.
        dialog.findViewById(R.id.option_dark_theme).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Dark", prefs.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void defaultFolderIsPickedShownAndUsedByLaterShares() throws Exception {
        MainActivity activity = startOnTab(2);
        SwitchMaterial useDefault = activity.findViewById(R.id.switch_use_default_folder);
        assertEquals("Ask every time", text(activity, R.id.default_folder_current_value));

        // With no folder stored, turning the switch on is refused: it stays off, a toast asks for
        // a folder and the tree picker opens.
        useDefault.performClick();
        assertFalse(useDefault.isChecked());
        assertEquals("Please select a default folder first.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Answering the picker stores the folder, turns the switch on and shows the folder path.
        DocumentPicker.answer(activity, "Download/Saver");
        ShadowLooper.idleMainLooper();
        assertTrue(useDefault.isChecked());
        assertTrue(prefs.getBoolean("use_default_folder", false));
        assertEquals("Download/Saver", text(activity, R.id.default_folder_current_value));

        // Turned off and on again, the switch reuses the stored folder, so no picker starts.
        useDefault.performClick();
        assertFalse(prefs.getBoolean("use_default_folder", true));
        assertEquals("Ask every time", text(activity, R.id.default_folder_current_value));
        useDefault.performClick();
        assertTrue(prefs.getBoolean("use_default_folder", false));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        File photo = disk.newFile("photo.jpg");
        Files.write(photo.toPath(), "pixels".getBytes());
        // With the default folder on, a share saves straight into it without any picker.
        MainActivity share = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        waitUntilFinished(share);
        assertNull(shadowOf(share).getNextStartedActivityForResult());
        assertEquals("pixels", read("Download/Saver/photo.jpg"));
        assertEquals("1 file(s) saved to default folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndExploreAppsNeedsAStore() {
        MainActivity activity = startOnTab(2);
        assertEquals("Version 1.0", text(activity, R.id.app_version_bottom));
        // With no store app to handle the link, the click shows a toast and starts nothing.
        activity.findViewById(R.id.setting_explore_apps).performClick();
        assertEquals("Unable to open Play Store", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }
}
