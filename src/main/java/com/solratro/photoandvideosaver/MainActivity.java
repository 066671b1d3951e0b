/*
 * Runs a three-page screen (home, recent, settings) tied to a bottom navigation bar, and also
 * receives files shared from other apps and copies them into storage the user picks. onCreate
 * applies the saved night mode and sends first-time users to onboarding. It then builds the pager
 * and navigation, and passes any shared URIs to fileDownload. fileDownload stores the batch in
 * fileUris and either copies straight into a saved default folder on a worker thread or opens a
 * folder or document picker, whose result onActivityResult copies from the same fileUris. Each
 * completed copy adds a RecentFragment history entry and a HomeFragment stats increment, while one
 * shared progress dialog covers the work; a share-started activity finishes once saving ends or is
 * cancelled.
 */
package com.solratro.photoandvideosaver;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned only after the onboarding check passes, so it stays null on a launch that redirects
     * to onboarding; the navigate methods below check for that.
     */
    private ViewPager2 viewPager;
    private BottomNavigationView bottomNavigationView;
    /**
     * Created lazily by showProgressDialog and kept for reuse; dismissal never clears it.
     */
    private Dialog progressDialog;
    /**
     * True when the activity was started by a share intent; every end of a save, success, error or
     * cancel, then calls finish() so the user returns to the sharing app.
     */
    private boolean isExternalFileShare = false;
    /**
     * Written by fileDownload and read later by promptForLocation and by onActivityResult after a
     * picker returns, which is why it is also saved in onSaveInstanceState.
     */
    private ArrayList<Uri> fileUris; // This will hold the URIs of the files to be saved

    /**
     * The same preferences file also holds the onboarding flag and the default-folder settings,
     * not only the theme.
     */
    public static final String PREFS_NAME = "ThemePrefs";
    public static final String KEY_THEME = "theme";
    /**
     * Read by fileDownload; it is switched back to false when the saved folder's permission cannot
     * be retained.
     */
    public static final String KEY_USE_DEFAULT_FOLDER = "use_default_folder";
    /**
     * Stored as the string form of a document tree URI; fileDownload parses it back with
     * Uri.parse.
     */
    public static final String KEY_DEFAULT_SAVE_FOLDER = "default_save_folder";

    /**
     * The two request codes let onActivityResult tell a folder-tree pick (multiple files) from a
     * single-document create.
     */
    private static final int FOLDER_REQUEST_CODE = 111;
    private static final int CREATE_REQUEST_CODE = 112;

    /**
     * Index 2 matches the SettingsFragment position in FragmentAdapter; the page callback then
     * moves the bottom navigation selection.
     */
    public void navigateToSettings() {
        if (viewPager != null) {
            viewPager.setCurrentItem(2, true);
        }
    }

    /**
     * The page callback registered in onCreate updates the bottom navigation and the back callback
     * after this change.
     */
    public void navigateToHistory() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1, true); // Recent is at position 1
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so it is already in place when the activity
        // sets up its configuration.
        applyTheme();
        super.onCreate(savedInstanceState);

        // Check if onboarding is completed
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // This key is not one of the public constants; a missing value counts as false, so a first
        // launch always goes to onboarding.
        boolean isOnboardingCompleted = prefs.getBoolean("onboarding_completed", false);

        if (!isOnboardingCompleted) {
            // Redirect to onboarding
            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
            // Returning here skips setContentView, so no views or fields are set up, and a share
            // intent on this launch is not handled.
            finish();
            return;
        }

        // Continue with normal flow if onboarding is completed
        enableEdgeToEdge();
        setContentView(R.layout.activity_main);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only logged; every later use of the action bar checks for null before calling setTitle.
        if (getSupportActionBar() == null) {
            Log.e("MainActivity", "Error: getSupportActionBar() is null after setSupportActionBar(). Toolbar ID: R.id.toolbar");
        }

        viewPager = findViewById(R.id.view_pager);
        bottomNavigationView = findViewById(R.id.nav_view);

        // Setup modern gesture navigation bar
        setupModernNavigationBarStyling();

        // Setup window insets for proper viewport handling
        setupWindowInsets();

        // Starts disabled so that on the home page the default back behaviour applies; the page
        // callback enables it on pages 1 and 2 so back returns to home first.
        final OnBackPressedCallback callback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                viewPager.setCurrentItem(0, true); // Home
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        FragmentAdapter adapter = new FragmentAdapter(this);
        viewPager.setAdapter(adapter);

        // Maps the three menu ids to pager positions 0, 1 and 2; returning false for any other id
        // leaves the selection unchanged.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                viewPager.setCurrentItem(0, true);
                return true;
            } else if (itemId == R.id.navigation_recent) {
                viewPager.setCurrentItem(1, true);
                return true;
            } else if (itemId == R.id.settingsActivity) {
                viewPager.setCurrentItem(2, true);
                return true;
            }
            return false;
        });

        // Keeps the bottom navigation in step when the user swipes instead of tapping.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // For example, swiping to position 1 enables the callback, a back press then calls
                // setCurrentItem(0), and this method runs again with 0 and disables it.
                callback.setEnabled(position != 0);

                switch (position) {
                    case 0: // Home
                        bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(null); // Remove title for Home
                        }
                        break;
                    case 1: // Recent
                        bottomNavigationView.setSelectedItemId(R.id.navigation_recent);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(null); // Remove title for Recent
                        }
                        break;
                    case 2: // Settings
                        bottomNavigationView.setSelectedItemId(R.id.settingsActivity);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(null); // Remove title for Settings
                        }
                        break;
                }
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (savedInstanceState != null) {
            // A recreated activity, after a rotation or a theme change, goes on with the share it
            // was handling and doesn't start it again.
            isExternalFileShare = savedInstanceState.getBoolean("isExternalFileShare");
            // May be null when the earlier instance never received a share.
            fileUris = savedInstanceState.getParcelableArrayList("fileUris");
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            // A plain-text share with no stream extra carries no file to copy, so the activity
            // ends at once. A text share that does carry a stream falls through and is saved like
            // any other file.
            if ("text/plain".equals(type) && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
                Toast.makeText(this, "Shared content is plain text and not a file.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Set before fileDownload runs, so its empty-list branch also finishes the activity.
            isExternalFileShare = true;
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // When the stream extra is missing, nothing is saved and the activity stays open on
            // the pager.
            if (fileUri != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(fileUri);
                fileDownload(uris);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            isExternalFileShare = true;
            // The extra may be absent and yield null; fileDownload treats null like an empty list.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            fileDownload(uris);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values let a recreated activity finish a picker round trip: onActivityResult reads
        // fileUris and uses the flag to decide whether to finish.
        outState.putBoolean("isExternalFileShare", isExternalFileShare);
        outState.putParcelableArrayList("fileUris", fileUris);
    }

    /**
     * Any stored value other than "Light" or "Dark" falls back to following the system.
     * setDefaultNightMode can recreate running activities, so it is called only when the mode
     * actually changes.
     */
    private void applyTheme() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String currentTheme = prefs.getString(KEY_THEME, "System Default"); // Default to System

        int currentNightMode = AppCompatDelegate.getDefaultNightMode();
        int targetNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; // Default

        switch (currentTheme) {
            case "Light":
                targetNightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case "Dark":
                targetNightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case "System Default":
            default:
                targetNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        if (currentNightMode != targetNightMode) {
            AppCompatDelegate.setDefaultNightMode(targetNightMode);
        }
    }

    /**
     * On Android 11 and up the decor stops fitting system windows. On older versions the bars are
     * made transparent and layout flags let content extend under them. In both cases
     * setupWindowInsets then pads the bottom navigation.
     */
    private void enableEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } else { // For older versions
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }
    
    /**
     * Turning off contrast enforcement removes the system scrim, so the transparent colour really
     * shows through under gesture navigation.
     */
    private void setupModernNavigationBarStyling() {
        Window window = getWindow();
        // Fully transparent navigation bar without contrast enforcement
        window.setNavigationBarContrastEnforced(false);
        window.setNavigationBarColor(Color.TRANSPARENT);
        Log.d("MainActivity", "Gesture navigation: Navigation bar set to transparent");
    }
    
    /**
     * The bottom padding uses the larger of the system bar and gesture insets. For example, a 24
     * px bar inset with a 48 px gesture inset gives 48 px. Left, top and right padding are kept as
     * they are.
     */
    private void setupWindowInsets() {
        // Apply insets to the bottom navigation view for proper padding
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavigationView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets systemGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            
            // Apply bottom padding based on navigation mode
            int bottomPadding = Math.max(systemBars.bottom, systemGestures.bottom);
            
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), 
                        v.getPaddingRight(), bottomPadding);
            
            Log.d("MainActivity", "Window insets applied - bottom: " + bottomPadding);
            // The insets are returned unconsumed so other views in the hierarchy still receive
            // them.
            return insets;
        });
    }

    /**
     * Entry point for a batch: it modifies the caller's list in place, stores it even when null or
     * empty, and then picks either the default-folder copy or a picker.
     */
    void fileDownload(ArrayList<Uri> uris) {
        if (uris != null) {
            // Only file-scheme URIs that resolve inside this app's data directory are dropped.
            // Content URIs and null entries stay in the list.
            uris.removeIf(u -> u != null && isAppPrivateFile(u));
        }
        this.fileUris = uris; // Store the URIs

        if (uris == null || uris.isEmpty()) {
            Toast.makeText(this, "No files to save.", Toast.LENGTH_SHORT).show();
            if (isExternalFileShare) {
                finish();
            }
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean useDefaultFolder = prefs.getBoolean(KEY_USE_DEFAULT_FOLDER, false);
        String defaultFolderUriString = prefs.getString(KEY_DEFAULT_SAVE_FOLDER, null);

        // The default folder is used only when the switch is on and a non-empty tree URI string is
        // stored; otherwise the user is asked each time.
        if (useDefaultFolder && defaultFolderUriString != null && !defaultFolderUriString.isEmpty()) {
            showProgressDialog();
            Uri treeUri = Uri.parse(defaultFolderUriString);

            // A SecurityException here means the app no longer holds a grant for the stored tree.
            try {
                // Attempt to take persistable permission, similar to ACTION_OPEN_DOCUMENT_TREE result
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.e("MainActivity", "Failed to retain permission for default folder. Asking user again.", e);
                // If permission cannot be retained, turn off the default folder setting and fall back
                prefs.edit().putBoolean(KEY_USE_DEFAULT_FOLDER, false).apply();
                dismissProgressDialog();
                // The folder picker is chosen for more than one URI, and also for a SEND_MULTIPLE
                // share that was left with one URI; a single URI from ACTION_SEND gets the
                // create-document picker.
                promptForLocation(uris.size() > 1 || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()));
                return;
            }

            // The copy runs off the UI thread. Every UI change from here goes through
            // runOnUiThread, including the dialog helpers, which post themselves.
            new Thread(() -> {
                int successfulSaves = 0;
                try {
                    // Get the document URI for the root of the tree
                    Uri documentsTreeUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));

                    for (Uri currentUri : uris) {
                        String fileName = getFileNameFromUri(currentUri);
                        String mimeType = getContentResolver().getType(currentUri);
                        // The generic MIME type is passed to createDocument, and
                        // getFileTypeFromMimeType then labels the entry "File".
                        if (mimeType == null) mimeType = "*/*"; // Fallback mime type
                        // A null result means the document could not be created; that file is
                        // skipped with a toast and not counted.
                        Uri newFileUri = DocumentsContract.createDocument(getContentResolver(), documentsTreeUri, mimeType, fileName);

                        if (newFileUri != null) {
                            try (InputStream inputStream = getContentResolver().openInputStream(currentUri);
                                 OutputStream outputStream = getContentResolver().openOutputStream(newFileUri)) {
                                // When the provider returns no input stream, the new document
                                // stays empty, and it is neither counted nor added to history.
                                if (inputStream != null) {
                                    // Copies in 1024-byte chunks until read returns -1 at end of
                                    // stream; for example, a 2500-byte file takes three reads of
                                    // 1024, 1024 and 452 bytes.
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                    successfulSaves++;
                                    
                                    // Add to recent files with real file info
                                    String folderName = extractFolderName(treeUri);
                                    String fileType = getFileTypeFromMimeType(mimeType);
                                    RecentFragment.addHistoryEntry(this, fileName, fileType, mimeType, folderName, newFileUri.toString());
                                }
                            } catch (Exception e) {
                                Log.e("MainActivity", "Error saving a file to default folder: " + fileName, e);
                                runOnUiThread(() -> Toast.makeText(this, "Error saving " + fileName, Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            Log.e("MainActivity", "Error creating document in default folder for: " + fileName);
                            runOnUiThread(() -> Toast.makeText(this, "Error creating file " + fileName + " in default folder", Toast.LENGTH_SHORT).show());
                        }
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "Error during default folder save operation", e);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Error saving to default folder: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                        if (isExternalFileShare) finish();
                    });
                    return; // Exit after error
                }
                // Copied into a final local because the lambda below cannot capture the changing
                // counter.
                final int finalSuccessfulSaves = successfulSaves;
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, finalSuccessfulSaves + " file(s) saved to default folder.", Toast.LENGTH_SHORT).show();
                    
                    // Increment home page stats for each saved file
                    for (int i = 0; i < finalSuccessfulSaves; i++) {
                        HomeFragment.incrementStats(this);
                    }
                    
                    dismissProgressDialog();
                    if (isExternalFileShare) {
                        finish(); // Finish activity if it was a share intent
                    }
                });
            }).start();
        } else {
            promptForLocation(uris.size() > 1 || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()));
        }
    }

    /**
     * Opens a folder tree picker for several files and a create-document picker for one. The
     * result arrives in onActivityResult under the matching request code.
     */
    private void promptForLocation(boolean selectMultiple) {
        // Also checks the stored list, so more than one URI always gets the folder picker whatever
        // the flag says.
        if (selectMultiple || (fileUris != null && fileUris.size() > 1)) {
            Intent folderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(folderIntent, FOLDER_REQUEST_CODE);
        } else {
            // Single file selected, use CREATE_DOCUMENT to let user name it
            if (fileUris != null && !fileUris.isEmpty()) {
                Uri originalUri = fileUris.get(0); // Get the original file's URI
                Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                createIntent.addCategory(Intent.CATEGORY_OPENABLE);
                String suggestedFileName = getFileNameFromUri(originalUri);
                String mimeType = getContentResolver().getType(originalUri);
                if (mimeType == null) mimeType = "*/*";
                createIntent.setType(mimeType);
                // EXTRA_TITLE prefills the name in the picker with the source's display name, or
                // the timestamp name from getFileNameFromUri.
                createIntent.putExtra(Intent.EXTRA_TITLE, suggestedFileName);
                startActivityForResult(createIntent, CREATE_REQUEST_CODE);
            } else {
                // Should not happen if fileDownload checks for empty uris first
                Toast.makeText(this, "Error: No file to save.", Toast.LENGTH_SHORT).show();
                if (isExternalFileShare) finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are left to the superclass.
        if (requestCode == FOLDER_REQUEST_CODE || requestCode == CREATE_REQUEST_CODE) {
            // A cancelled picker or a result with no URI ends in the cancel toast below.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri resultUri = data.getData();
                try {
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // This first attempt covers both request codes, and its failure is only
                    // logged; for a folder, the second attempt below decides whether saving goes
                    // on.
                    getContentResolver().takePersistableUriPermission(resultUri, takeFlags);
                } catch (SecurityException e) {
                    Log.e("MainActivity", "Failed to take persistable URI permission for new file.", e);

                }

                showProgressDialog();

                if (requestCode == FOLDER_REQUEST_CODE) {

                    try {
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContentResolver().takePersistableUriPermission(resultUri, takeFlags);
                    } catch (SecurityException e) {
                        Log.e("MainActivity", "Failed to take persistable URI permission for selected folder.", e);
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Could not get permission for the selected folder.", Toast.LENGTH_LONG).show());
                        dismissProgressDialog();
                        if (isExternalFileShare) finish();
                        return; // Stop processing if we can't get permission
                    }

                    // Iterates the field, not a local copy, so it relies on fileUris having been
                    // kept or restored since fileDownload ran.
                    new Thread(() -> {
                        int successfulSaves = 0;
                        try {
                            // Same root conversion as the default-folder path: createDocument
                            // needs the tree root's document URI as its parent.
                            Uri documentsTreeUri = DocumentsContract.buildDocumentUriUsingTree(resultUri, DocumentsContract.getTreeDocumentId(resultUri));
                            for (Uri currentUri : fileUris) {
                                String fileName = getFileNameFromUri(currentUri);
                                String mimeType = getContentResolver().getType(currentUri);
                                if (mimeType == null) mimeType = "*/*";
                                Uri newFileUri = DocumentsContract.createDocument(getContentResolver(), documentsTreeUri, mimeType, fileName);
                                if (newFileUri != null) {
                                    // Any failure here stops the whole batch
                                    try (InputStream inputStream = getContentResolver().openInputStream(currentUri);
                                         OutputStream outputStream = getContentResolver().openOutputStream(newFileUri)) {
                                        if (inputStream != null) {
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, length);
                                            }
                                            successfulSaves++;
                                            
                                            // Add to recent files with real file info
                                            String folderName = extractFolderName(resultUri);
                                            String fileType = getFileTypeFromMimeType(mimeType);
                                            RecentFragment.addHistoryEntry(this, fileName, fileType, mimeType, folderName, newFileUri.toString());
                                        }
                                    }
                                } else {
                                    Log.e("MainActivity", "Could not create document for " + fileName + " in selected folder.");
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error saving files to selected folder", e);
                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                        }
                        final int finalSuccessfulSaves = successfulSaves;
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, finalSuccessfulSaves + " file(s) saved.", Toast.LENGTH_SHORT).show();
                            
                            // Increment home page stats for each saved file
                            for (int i = 0; i < finalSuccessfulSaves; i++) {
                                HomeFragment.incrementStats(this);
                            }
                            
                            dismissProgressDialog();
                            if (isExternalFileShare) {
                                finish();
                            }
                        });
                    }).start();
                } else if (requestCode == CREATE_REQUEST_CODE) {
                    new Thread(() -> {
                        try {
                            // Only the first URI is used, since this branch comes from the
                            // single-file create picker.
                            Uri sourceUri = fileUris != null && !fileUris.isEmpty() ? fileUris.get(0) : null;
                            if (sourceUri == null) {
                                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error: Source file URI is null.", Toast.LENGTH_SHORT).show());
                                dismissProgressDialog();
                                if (isExternalFileShare) finish();
                                return;
                            }
                            // The bytes go straight into the document the user created, so no
                            // createDocument call is needed here.
                            try (InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                                 OutputStream outputStream = getContentResolver().openOutputStream(resultUri)) {
                                if (inputStream != null) {
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                    
                                    // Add to recent files with real file info
                                    String fileName = getFileNameFromUri(sourceUri);
                                    String mimeType = getContentResolver().getType(sourceUri);
                                    if (mimeType == null) mimeType = "*/*";
                                    String folderName = extractFolderName(resultUri);
                                    String fileType = getFileTypeFromMimeType(mimeType);
                                    RecentFragment.addHistoryEntry(this, fileName, fileType, mimeType, folderName, resultUri.toString());
                                }
                            }
                            // Reached whenever no exception was thrown, including when the input
                            // stream was null and nothing was written.
                            runOnUiThread(() -> {
                                Toast.makeText(MainActivity.this, "File saved", Toast.LENGTH_SHORT).show();
                                HomeFragment.incrementStats(this);
                                dismissProgressDialog();
                                if (isExternalFileShare) {
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error saving single file to selected location", e);
                            runOnUiThread(() -> {
                                Toast.makeText(MainActivity.this, "Error saving file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                                if (isExternalFileShare) {
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            } else {
                // Also shown when the picker returns RESULT_OK without a URI.
                Toast.makeText(this, "Save cancelled or no folder selected.", Toast.LENGTH_SHORT).show();
                if (isExternalFileShare) {
                    finish();
                }
            }
        }
    }

    /**
     * Posts itself to the UI thread, so worker threads can call it. The dialog cannot be cancelled
     * by the user, and it is only shown if not already visible, so repeated calls don't stack.
     */
    private void showProgressDialog() {
        runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new Dialog(this);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.setCancelable(false); // Don't allow dismissing by tapping outside
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    /**
     * Also posted to the UI thread. Any exception during dismissal, for example once the window is
     * gone, is logged and swallowed.
     */
    private void dismissProgressDialog() {
        runOnUiThread(() -> {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Don't set to null to allow reuse
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error dismissing progress dialog: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen hides the dialog while a worker thread may still be copying; that
        // thread's own later dismiss call then finds nothing showing.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }

    /**
     * Resolves a file name in this order: the content provider's display name, the last path
     * segment of a file URI, and finally a "yyMMddHHmmss" timestamp with an extension taken from
     * the MIME type. For example, an image/jpeg URI with no display name saved at 14:05:09 gets a
     * name ending in "140509.jpg".
     */
    private String getFileNameFromUri(Uri uri) {
        String fileName = "unknown";
        String mimeType = getContentResolver().getType(uri);
        String extension = null;
        
        // Get extension from MIME type
        if (mimeType != null) {
            // Can stay null when the MIME type is unknown or has no mapped extension, and then
            // timestamp names get no extension.
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        
        // Try to get the original filename first for all URI schemes
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    } else {
                        // Fallback to timestamp if no display name
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                        fileName = sdf.format(Calendar.getInstance().getTime());
                        if (extension != null) {
                            fileName += "." + extension;
                        }
                    }
                } else {
                    // Fallback to timestamp if cursor is empty
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                    fileName = sdf.format(Calendar.getInstance().getTime());
                    if (extension != null) {
                        fileName += "." + extension;
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error getting file name from URI: " + e.getMessage());
                // Fallback to timestamp with extension
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                fileName = sdf.format(Calendar.getInstance().getTime());
                if (extension != null) {
                    fileName += "." + extension;
                }
            }
        } else if (uri.getScheme() != null && uri.getScheme().equals("file")) {
            // Can be null, for example for a URI with no path segments, and the final fallback
            // then applies.
            fileName = uri.getLastPathSegment();
        }

        // Final fallback if fileName is still not good
        if (fileName == null || fileName.equals("unknown") || fileName.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            fileName = sdf.format(Calendar.getInstance().getTime());
            if (extension != null) {
                fileName += "." + extension;
            }
        }
        
        return fileName;
    }

    // Helper method to tell whether a file:// URI points into this app's own data directory
    private boolean isAppPrivateFile(Uri uri) {
        if (!"file".equals(uri.getScheme())) return false;
        String path = uri.getPath();
        if (path == null) return false;
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    // Helper method to extract folder name from tree URI
    private String extractFolderName(Uri treeUri) {
        try {
            String path = treeUri.getPath();
            if (path != null && path.contains(":")) {
                String folderPath = path.substring(path.lastIndexOf(':') + 1);
                if (folderPath.isEmpty()) {
                    return "Root folder";
                }
                if (folderPath.equals("Download")) {
                    return "Downloads";
                } else if (folderPath.equals("Pictures")) {
                    return "Pictures";
                } else if (folderPath.equals("Documents")) {
                    return "Documents";
                } else if (folderPath.equals("Movies")) {
                    return "Movies";
                } else {
                    return folderPath;
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error extracting folder name: " + e.getMessage());
        }
        return "Selected folder";
    }

    // Helper method to get file type from MIME type
    private String getFileTypeFromMimeType(String mimeType) {
        if (mimeType == null) return "File";

        if (mimeType.startsWith("image/")) return "Image";
        if (mimeType.startsWith("video/")) return "Video";
        if (mimeType.startsWith("audio/")) return "Audio";
        if (mimeType.contains("pdf")) return "PDF";
        if (mimeType.contains("text/")) return "Text";
        if (mimeType.contains("application/zip") || mimeType.contains("application/rar") || mimeType.contains("application/x-7z")) return "Archive";
        if (mimeType.contains("application/msword") || mimeType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) return "Document";
        if (mimeType.contains("application/vnd.ms-excel") || mimeType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return "Spreadsheet";
        if (mimeType.contains("application/vnd.ms-powerpoint") || mimeType.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) return "Presentation";

        return "File";
    }

    /**
     * Gives code outside this class access to the private, thread-posting dismissal.
     */
    public void dismissProgressDialogSafely() {
        dismissProgressDialog();
    }

    /**
     * Positions 0, 1 and 2 match the indices used by the navigation listener, the page callback
     * and the navigate methods. The default branch is only reached for a position outside the
     * three counted by getItemCount.
     */
    private static class FragmentAdapter extends FragmentStateAdapter {
        public FragmentAdapter(@NonNull FragmentActivity fragmentActivity) { super(fragmentActivity); }
        @NonNull @Override public Fragment createFragment(int position) {
            switch (position) {
                case 0: return new HomeFragment();
                case 1: return new RecentFragment();
                case 2: return new SettingsFragment();
                default: return new HomeFragment();
            }
        }
        @Override public int getItemCount() { return 3; }
    }
}
