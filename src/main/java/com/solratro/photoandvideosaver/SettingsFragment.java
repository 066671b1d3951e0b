/*
 * A settings screen that keeps its choices in the private "ThemePrefs" shared preferences: a theme
 * name under "theme", and a folder tree URI plus an on/off flag under "default_save_folder" and
 * "use_default_folder". onCreate opens those preferences and registers the folder-picker result
 * handler. onViewCreated then binds the views, shows the stored values and wires the click and
 * toggle listeners. Choosing a folder takes a persistable URI grant, saves the URI and turns the
 * flag on. Choosing a theme saves its name, sets the AppCompat night mode and recreates the
 * activity when that mode changes. The folder label is recomputed from preferences after each
 * change.
 */
package com.solratro.photoandvideosaver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingsFragment extends Fragment {

    private View defaultFolderSection;
    private TextView currentThemeValueTextView;
    private TextView defaultFolderValueTextView;
    private SwitchMaterial useDefaultFolderSwitch;
    private View themeOptionView;
    private SharedPreferences prefs;
    private ActivityResultLauncher<Intent> folderPickerLauncher;

    /**
     * The three theme names, spelled exactly as they are stored under "theme" and compared in the
     * dialog and the night-mode mappings.
     */
    private static final String[] THEME_OPTIONS = {"Light", "Dark", "System Default"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here rather than in onViewCreated because the result handler, listeners and
        // display helpers all read it.
        prefs = requireActivity().getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);

        // registerForActivityResult has to be called before the fragment starts, so the launcher
        // is built here and openFolderPicker only launches it.
        folderPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                // Keeps only the read and write grant bits the picker returned; if
                                // it returned neither, flags is 0. The persistable grant keeps the
                                // folder usable after the app restarts.
                                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                requireActivity().getContentResolver().takePersistableUriPermission(uri, flags);

                                // Stored as a string; updateDefaultFolderDisplay restores it with
                                // Uri.parse.
                                prefs.edit().putString("default_save_folder", uri.toString()).apply();
                                prefs.edit().putBoolean("use_default_folder", true).apply();

                                // The folder is saved before the switch is checked, so the switch
                                // listener finds it and only rewrites the flag instead of opening
                                // the picker again. The null check covers a result that arrives
                                // before onViewCreated has bound the switch.
                                if (useDefaultFolderSwitch != null) useDefaultFolderSwitch.setChecked(true);
                                updateDefaultFolderDisplay();
                                dismissAnyProgressDialogs();
                                Toast.makeText(getContext(), "Default save folder selected.", Toast.LENGTH_SHORT).show();
                            } catch (SecurityException e) {
                                Toast.makeText(getContext(), "Failed to get permission for the selected folder.", Toast.LENGTH_LONG).show();
                                // Only the flag is cleared; a folder string saved earlier stays in
                                // preferences.
                                prefs.edit().putBoolean("use_default_folder", false).apply();
                                if (useDefaultFolderSwitch != null) useDefaultFolderSwitch.setChecked(false);
                                updateDefaultFolderDisplay();
                                dismissAnyProgressDialogs();
                            }
                        }
                    }
                }
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentThemeValueTextView = view.findViewById(R.id.theme_current_value);
        themeOptionView = view.findViewById(R.id.setting_theme_option);
        updateCurrentThemeTextView();
        themeOptionView.setOnClickListener(v -> showThemeChooserDialog());

        useDefaultFolderSwitch = view.findViewById(R.id.switch_use_default_folder);
        defaultFolderValueTextView = view.findViewById(R.id.default_folder_current_value);
        defaultFolderSection = view.findViewById(R.id.setting_default_folder_section);

        boolean useDefault = prefs.getBoolean("use_default_folder", false);
        // The switch is set before its listener is attached, so restoring the saved state does not
        // run the listener.
        useDefaultFolderSwitch.setChecked(useDefault);
        updateDefaultFolderDisplay();

        // Turning the switch on with no saved folder unchecks it, which re-enters this listener
        // with false and stores the flag as false. It then shows a toast and opens the picker, and
        // the result handler turns the switch back on if a folder is granted.
        useDefaultFolderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String storedFolder = prefs.getString("default_save_folder", null);
            if (isChecked) {
                if (storedFolder != null) {
                    prefs.edit().putBoolean("use_default_folder", true).apply();
                } else {
                    useDefaultFolderSwitch.setChecked(false);
                    Toast.makeText(getContext(), "Please select a default folder first.", Toast.LENGTH_SHORT).show();
                    openFolderPicker();
                }
            } else {
                prefs.edit().putBoolean("use_default_folder", false).apply();
            }
            updateDefaultFolderDisplay();
        });

        // Tapping the section always opens the picker, even when a folder is already saved; a new
        // choice overwrites the old URI.
        defaultFolderSection.setOnClickListener(v -> openFolderPicker());

        TextView versionText = view.findViewById(R.id.app_version_bottom);
        try {
            // If the package manager cannot find this package, the label falls back to "Version
            // Unknown".
            versionText.setText("Version " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("Version Unknown");
        }
        view.findViewById(R.id.setting_explore_apps).setOnClickListener(v -> openDeveloperPage());
    }

    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        folderPickerLauncher.launch(intent);
    }

    /**
     * Maps the stored name to an AppCompat night mode, and any other value, including the "System
     * Default" fallback, maps to follow-system. The mode is set only when it differs from the
     * current default.
     */
    private void applyFragmentTheme() {
        String currentThemePref = prefs.getString("theme", "System Default");
        int targetDayNightMode;
        switch (currentThemePref) {
            case "Light": targetDayNightMode = AppCompatDelegate.MODE_NIGHT_NO; break;
            case "Dark": targetDayNightMode = AppCompatDelegate.MODE_NIGHT_YES; break;
            default: targetDayNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; break;
        }
        if (AppCompatDelegate.getDefaultNightMode() != targetDayNightMode) {
            AppCompatDelegate.setDefaultNightMode(targetDayNightMode);
        }
    }

    private void updateCurrentThemeTextView() {
        // The text view is null until onViewCreated binds it.
        if (currentThemeValueTextView != null) {
            String currentTheme = prefs.getString("theme", "System Default");
            currentThemeValueTextView.setText(currentTheme);
        }
    }

    private void showThemeChooserDialog() {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme_chooser);
        // A transparent window background leaves only the dialog layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String currentTheme = prefs.getString("theme", "System Default");

        LinearLayout lightOption = dialog.findViewById(R.id.option_light_theme);
        LinearLayout darkOption = dialog.findViewById(R.id.option_dark_theme);
        LinearLayout systemOption = dialog.findViewById(R.id.option_system_theme);
        ImageView lightCheck = dialog.findViewById(R.id.light_theme_check);
        ImageView darkCheck = dialog.findViewById(R.id.dark_theme_check);
        ImageView systemCheck = dialog.findViewById(R.id.system_theme_check);
        MaterialButton cancelButton = dialog.findViewById(R.id.button_cancel);

        // At most one check mark is shown; a stored name that matches none of the three shows
        // none.
        lightCheck.setVisibility("Light".equals(currentTheme) ? View.VISIBLE : View.GONE);
        darkCheck.setVisibility("Dark".equals(currentTheme) ? View.VISIBLE : View.GONE);
        systemCheck.setVisibility("System Default".equals(currentTheme) ? View.VISIBLE : View.GONE);

        lightOption.setOnClickListener(v -> {
            applyAndRestartForTheme("Light");
            dialog.dismiss();
        });

        darkOption.setOnClickListener(v -> {
            applyAndRestartForTheme("Dark");
            dialog.dismiss();
        });

        systemOption.setOnClickListener(v -> {
            applyAndRestartForTheme("System Default");
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }


    /**
     * Saves the name, then maps it the same way applyFragmentTheme does. If the night mode
     * changes, the activity is recreated and the new view reads the saved name. If it does not
     * change, for example choosing "Dark" while the default mode is already MODE_NIGHT_YES, only
     * the label is refreshed.
     */
    private void applyAndRestartForTheme(String newThemeName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("theme", newThemeName);
        editor.apply();
        int newDayNightMode;

        if ("Light".equals(newThemeName)) {
            newDayNightMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if ("Dark".equals(newThemeName)) {
            newDayNightMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            newDayNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        if (AppCompatDelegate.getDefaultNightMode() != newDayNightMode) {
            AppCompatDelegate.setDefaultNightMode(newDayNightMode);
            // getActivity is null once the fragment is detached, so the recreate is skipped then.
            if (getActivity() != null) {
                getActivity().recreate();
            }
        } else {
            updateCurrentThemeTextView();
        }
    }

    /**
     * Turns the saved tree URI into a short label. For a tree document id such as
     * "primary:Pictures/Saved", the last path segment of the document URI is that id, and the text
     * after its last colon, "Pictures/Saved", is URL-decoded and shown. An id without a colon is
     * decoded and shown whole.
     */
    private void updateDefaultFolderDisplay() {
        // The label is null until onViewCreated, but the picker result can call this method first.
        if (defaultFolderValueTextView == null) return;
        boolean useDefault = prefs.getBoolean("use_default_folder", false);
        String uriString = prefs.getString("default_save_folder", null);

        // The switch off and no saved folder give the same label, so it reads "Ask every time"
        // unless both the flag and a URI are present.
        if (!useDefault || uriString == null) {
            defaultFolderValueTextView.setText("Ask every time");
            return;
        }

        Uri uri = Uri.parse(uriString);
        try {
            // Use DocumentsContract to build the proper documentUri for a tree URI
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                    uri, DocumentsContract.getTreeDocumentId(uri));
            String readablePath = "Selected Folder";
            if (documentUri != null) {
                String documentId = documentUri.getLastPathSegment();
                if (documentId != null && documentId.contains(":")) {
                    readablePath = Uri.decode(documentId.substring(documentId.lastIndexOf(':') + 1));
                } else if (documentId != null) {
                    readablePath = Uri.decode(documentId);
                }
            }
            defaultFolderValueTextView.setText(readablePath);
        } catch (Exception e) {
            defaultFolderValueTextView.setText("Selected (check permissions)");
        }
    }

    /**
     * Runs only when the host context is MainActivity, and any exception from the dismissal is
     * swallowed so the folder result handling still finishes.
     */
    private void dismissAnyProgressDialogs() {
        try {
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).dismissProgressDialogSafely();
            }
        } catch (Exception e) {
            // Errors here are ignored.
        }
    }

    private void openDeveloperPage() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
            // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when no installed app can handle the intent, and then a
            // toast is shown instead of starting an activity that would fail.
            if (marketIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(marketIntent);
            } else {
                Toast.makeText(getContext(), "Unable to open Play Store", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error opening developer page", Toast.LENGTH_SHORT).show();
        }
    }
}
