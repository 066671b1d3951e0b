/*
 * Shows the saved-file history, which is kept as a JSON array string under the "file_history" key
 * of the "ThemePrefs" preferences. The user can search, export, open, share, copy, remove or
 * delete entries. The static addHistoryEntry writes new entries into that same string from
 * anywhere in the app. The fragment reads it back in loadHistory, sorts it newest first into
 * historyItems and copies the search matches into filteredItems. The HistoryAdapter holds
 * filteredItems itself, so each filter pass edits that list in place and then notifies the
 * adapter. Removing an entry rewrites the stored string from historyItems, and onResume reloads it
 * so entries added while the fragment was hidden appear.
 */
package com.solratro.photoandvideosaver;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends Fragment {
    private RecyclerView historyRecyclerView;
    private LinearLayout emptyState;
    private EditText searchEditText;
    private ImageView clearSearch;
    private TextView totalFilesCount;
    private TextView thisWeekCount;
    private MaterialButton clearHistoryButton;
    private MaterialButton exportHistoryButton;
    
    private SharedPreferences prefs;
    /**
     * Every entry read from storage, newest first; search, the counters and the export all start
     * from this list.
     */
    private List<HistoryItem> historyItems;
    /**
     * The entries matching the current search, in the same order; this very list object is what
     * the adapter displays.
     */
    private List<HistoryItem> filteredItems;
    private HistoryAdapter adapter;

    /**
     * Inflates without attaching to the container, which is why the third argument is false; the
     * fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    /**
     * The order of the setup calls matters. initViews must bind the views and prefs must be set
     * before loadHistory reads them. setupRecyclerView must create historyItems, filteredItems and
     * the adapter before loadHistory or filterHistory touch them, or those calls would hit null
     * references.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // This is the same preferences file that addHistoryEntry writes to; both sides must use
        // this name and the "file_history" key for saved entries to show up here.
        prefs = requireActivity().getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        
        initViews(view);
        setupRecyclerView();
        setupSearch();
        setupButtons();
        loadHistory();
        updateStats();
    }

    /**
     * Looks up each view by id once; later methods keep using these fields, so they refer to the
     * views of the current fragment view only.
     */
    private void initViews(View view) {
        historyRecyclerView = view.findViewById(R.id.history_recycler_view);
        emptyState = view.findViewById(R.id.empty_state);
        searchEditText = view.findViewById(R.id.search_edit_text);
        clearSearch = view.findViewById(R.id.clear_search);
        totalFilesCount = view.findViewById(R.id.total_files_count);
        thisWeekCount = view.findViewById(R.id.this_week_count);
        clearHistoryButton = view.findViewById(R.id.clear_history_button);
        exportHistoryButton = view.findViewById(R.id.export_history_button);
    }

    private void setupRecyclerView() {
        historyItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        // The adapter gets the filteredItems list object itself, not a copy. filterHistory must
        // therefore change this list in place with clear and addAll; assigning a new list to
        // filteredItems would leave the adapter showing the old one.
        adapter = new HistoryAdapter(filteredItems);
        
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRecyclerView.setAdapter(adapter);
    }

    private void setupSearch() {
        // Runs a full filter pass over the in-memory history on every text change and shows the
        // clear icon only while the box holds text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterHistory(s.toString());
                clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Setting empty text fires onTextChanged, which refilters with an empty query and so
        // brings the whole history back into view.
        clearSearch.setOnClickListener(v -> {
            searchEditText.setText("");
            clearSearch.setVisibility(View.GONE);
        });
    }

    private void setupButtons() {
        clearHistoryButton.setOnClickListener(v -> showClearHistoryDialog());
        exportHistoryButton.setOnClickListener(v -> exportHistory());
    }

    /**
     * Rebuilds historyItems from the stored JSON each time it runs. Entries that fromJson can't
     * read come back as null and are skipped, so one bad entry hides only itself. If the whole
     * string is not a JSON array, the exception is logged and historyItems stays empty. The
     * current search text is then reapplied, so a reload keeps whatever filter the user typed.
     */
    private void loadHistory() {
        historyItems.clear();
        String historyJson = prefs.getString("file_history", "[]");
        
        try {
            JSONArray jsonArray = new JSONArray(historyJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                HistoryItem item = HistoryItem.fromJson(jsonArray.getJSONObject(i));
                if (item != null) {
                    historyItems.add(item);
                }
            }
            
            // Sort by timestamp (newest first)
            Collections.sort(historyItems, (a, b) -> Long.compare(b.timestamp, a.timestamp));
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        filterHistory(searchEditText.getText().toString());
        updateEmptyState();
    }

    /**
     * Matches case-insensitively as a substring of the file name, the type label or the save
     * location, and keeps the newest-first order of historyItems. Example: the query "PDF" becomes
     * "pdf" and matches an item whose fileType is "PDF Document" or whose name is "report.pdf". An
     * empty query copies every item.
     */
    private void filterHistory(String query) {
        filteredItems.clear();
        
        if (query.isEmpty()) {
            filteredItems.addAll(historyItems);
        } else {
            String lowerQuery = query.toLowerCase();
            for (HistoryItem item : historyItems) {
                if (item.fileName.toLowerCase().contains(lowerQuery) ||
                    item.fileType.toLowerCase().contains(lowerQuery) ||
                    item.saveLocation.toLowerCase().contains(lowerQuery)) {
                    filteredItems.add(item);
                }
            }
        }
        
        // The whole list is redrawn because it was rebuilt from scratch rather than edited item by
        // item.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Counts come from historyItems, not filteredItems, so both numbers ignore the current search.
     */
    private void updateStats() {
        totalFilesCount.setText(String.valueOf(historyItems.size()));
        
        // Calculate this week's files
        Calendar weekAgo = Calendar.getInstance();
        // The cutoff is this moment minus seven calendar days, not the start of a week. Example:
        // at 15:00 today, an item saved at 15:00 seven days ago counts, because the test is
        // inclusive, but one saved at 14:59 that day does not.
        weekAgo.add(Calendar.DAY_OF_YEAR, -7);
        long weekAgoTimestamp = weekAgo.getTimeInMillis();
        
        int thisWeekCount = 0;
        for (HistoryItem item : historyItems) {
            if (item.timestamp >= weekAgoTimestamp) {
                thisWeekCount++;
            }
        }
        
        this.thisWeekCount.setText(String.valueOf(thisWeekCount));
    }

    /**
     * Keyed on filteredItems, so a search with no matches also shows the empty state even when
     * stored history exists.
     */
    private void updateEmptyState() {
        boolean isEmpty = filteredItems.isEmpty();
        emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        historyRecyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void showClearHistoryDialog() {
        // Clearing writes an empty JSON array rather than removing the key. It then reloads and
        // recounts, so the list, the empty state and both counters update together.
        new MaterialAlertDialogBuilder(getContext())
            .setTitle("Clear History")
            .setMessage("This will permanently delete all saved file history. This action cannot be undone.")
            .setPositiveButton("Clear", (dialog, which) -> {
                prefs.edit().putString("file_history", "[]").apply();
                loadHistory();
                updateStats();
                Toast.makeText(getContext(), "History cleared", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Builds a plain-text report of the full history, ignoring the search filter, and hands it to
     * the system share chooser. The subject carries the entry count, for example "File Saver
     * History - 3 files".
     */
    private void exportHistory() {
        if (historyItems.isEmpty()) {
            Toast.makeText(getContext(), "No history to export", Toast.LENGTH_SHORT).show();
            return;
        }
        
        StringBuilder exportText = new StringBuilder();
        exportText.append("File Saver - Saved Files History\n");
        // The format is built with the device locale, so month names and the AM/PM marker follow
        // the user's language.
        exportText.append("Generated on: ").append(new SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.getDefault()).format(new Date())).append("\n\n");
        
        for (HistoryItem item : historyItems) {
            // Each entry takes four lines plus a blank line, and its date uses the same relative
            // form the list rows show.
            exportText.append("\ud83d\udcc4 ").append(item.fileName).append("\n");
            exportText.append("   Type: ").append(item.fileType).append("\n");
            exportText.append("   Saved: ").append(item.getFormattedDate()).append("\n");
            exportText.append("   Location: ").append(item.saveLocation).append("\n\n");
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, exportText.toString());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "File Saver History - " + historyItems.size() + " files");
        
        // createChooser makes the user pick a target app each time instead of reusing a default
        // handler.
        startActivity(Intent.createChooser(shareIntent, "Export History"));
    }

    /**
     * Reloads on every resume, so entries added through addHistoryEntry while another screen was
     * showing appear here, and the week count follows the current time.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadHistory();
        updateStats();
    }

    // Adds a saved file to the stored history
    public static void addHistoryEntry(Context context, String fileName, String fileType, String mimeType, String saveLocation, String fileUri) {
        // Works with any Context and does not need this fragment to exist. It reads the stored
        // array, puts the new entry first, then copies the old entries after it while dropping
        // near-duplicates. It caps the result at 100 entries and writes it back with apply, which
        // saves asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        String historyJson = prefs.getString("file_history", "[]");
        
        try {
            JSONArray jsonArray = new JSONArray(historyJson);
            
            // Create new history item
            HistoryItem newItem = new HistoryItem(
                fileName, 
                fileType, 
                mimeType,
                saveLocation, 
                fileUri,
                System.currentTimeMillis()
            );
            
            // Add to beginning (most recent first)
            JSONArray newArray = new JSONArray();
            // Index 0 holds the new entry, so the stored array stays newest first as long as
            // writers go through this method.
            newArray.put(newItem.toJson());
            
            // Copy existing items (history is limited to 100 items)
            int maxItems = 100;
            final long newItemTimestamp = newItem.timestamp;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Entries lacking fileName or timestamp throw here and are left out of the new
                    // array, so they disappear from storage with this save.
                    JSONObject existingItem = jsonArray.getJSONObject(i);
                    String existingFileName = existingItem.getString("fileName");
                    long existingTimestamp = existingItem.getLong("timestamp");
                    
                    // Check if this is a duplicate (same filename within 1 second)
                    long timeDiff = newItemTimestamp - existingTimestamp;
                    // A same-named entry counts as a duplicate only when its timestamp lies within
                    // 1000 ms either way. Example: an existing "a.jpg" at 10,000 and a new one at
                    // 10,600 differ by 600, so the old one is dropped. At 11,000 the difference is
                    // exactly 1000, so both are kept.
                    long absTimeDiff = (timeDiff < 0) ? -timeDiff : timeDiff;
                    if (!existingFileName.equals(fileName) || absTimeDiff >= 1000) {
                        newArray.put(existingItem);
                    }
                } catch (JSONException jsonEx) {
                    // Skip malformed entries
                }
            }
            
            // Limit size
            if (newArray.length() > maxItems) {
                // Keeps the first 100 positions, which are the new entry and the 99 newest copied
                // ones; anything beyond them is dropped from storage.
                JSONArray trimmedArray = new JSONArray();
                for (int i = 0; i < maxItems; i++) {
                    trimmedArray.put(newArray.get(i));
                }
                newArray = trimmedArray;
            }
            
            // Save updated history
            prefs.edit().putString("file_history", newArray.toString()).apply();
            
        } catch (JSONException e) {
            // Reached when the stored string is not a valid JSON array or the new entry can't be
            // serialized. The whole history is then replaced by an array holding only the new
            // entry, so earlier entries are gone from storage.
            e.printStackTrace();
            // Try to clear corrupted data and add new entry
            try {
                JSONArray newArray = new JSONArray();
                HistoryItem newItem = new HistoryItem(
                    fileName, fileType, mimeType, saveLocation, fileUri,
                    System.currentTimeMillis()
                );
                newArray.put(newItem.toJson());
                prefs.edit().putString("file_history", newArray.toString()).apply();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    // History Item Class
    public static class HistoryItem {
        /**
         * A mutable record of one saved file. It does not override equals, so lists find and
         * remove it by object identity, which removeFromList relies on.
         */
        public String fileName;
        public String fileType;
        public String mimeType;
        public String saveLocation;
        public String fileUri;
        public long timestamp;

        public HistoryItem(String fileName, String fileType, String mimeType, String saveLocation, String fileUri, long timestamp) {
            this.fileName = fileName;
            this.fileType = fileType;
            this.mimeType = mimeType;
            this.saveLocation = saveLocation;
            this.fileUri = fileUri;
            this.timestamp = timestamp;
        }

        /**
         * A null fileUri is written as an empty string, so after a trip through storage fileUri is
         * never null, only possibly empty. The open, share and delete paths test for both cases.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("fileName", fileName);
            json.put("fileType", fileType);
            json.put("mimeType", mimeType);
            json.put("saveLocation", saveLocation);
            json.put("fileUri", fileUri != null ? fileUri : "");
            json.put("timestamp", timestamp);
            return json;
        }

        /**
         * The four text fields and the timestamp are required, and any of them missing makes this
         * return null, which loadHistory skips. fileUri alone falls back to an empty string.
         */
        public static HistoryItem fromJson(JSONObject json) {
            try {
                return new HistoryItem(
                    json.getString("fileName"),
                    json.getString("fileType"),
                    json.getString("mimeType"),
                    json.getString("saveLocation"),
                    json.optString("fileUri", ""), // fileUri may be missing
                    json.getLong("timestamp")
                );
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Checks run from most to least specific, so an item from today is never shown with a
         * weekday name. Example, viewed on a Friday at 15:00: an item from Thursday 09:00 gives
         * "Yesterday, 9:00 AM", and one from Monday 10:00 gives "Monday, 10:00 AM". One from eight
         * days earlier gets the month-and-day form. The wording and order follow the device
         * locale.
         */
        public String getFormattedDate() {
            Date date = new Date(timestamp);
            Calendar today = Calendar.getInstance();
            Calendar itemDate = Calendar.getInstance();
            itemDate.setTime(date);

            if (isSameDay(today, itemDate)) {
                return "Today, " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
            } else if (isYesterday(today, itemDate)) {
                return "Yesterday, " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
            } else if (isThisWeek(today, itemDate)) {
                return new SimpleDateFormat("EEEE, h:mm a", Locale.getDefault()).format(date);
            } else {
                return new SimpleDateFormat("MMM dd, h:mm a", Locale.getDefault()).format(date);
            }
        }

        /**
         * Comparing the year as well as the day of year keeps the same day number in different
         * years apart.
         */
        private boolean isSameDay(Calendar cal1, Calendar cal2) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                   cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }

        private boolean isYesterday(Calendar today, Calendar itemDate) {
            // Cloned so that stepping back one day leaves the caller's Calendar untouched.
            // Calendar.add rolls the year, so on the first day of a year "yesterday" lands on the
            // last day of the previous year.
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            return isSameDay(yesterday, itemDate);
        }

        /**
         * The cutoff keeps the current time of day, so the window reaches exactly seven days back
         * from now rather than seven whole calendar days.
         */
        private boolean isThisWeek(Calendar today, Calendar itemDate) {
            Calendar weekAgo = (Calendar) today.clone();
            weekAgo.add(Calendar.DAY_OF_YEAR, -7);
            return itemDate.after(weekAgo);
        }
    }

    // History adapter with an options dialog per item
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        /**
         * The same list object as the fragment's filteredItems; the fragment controls what is
         * shown by editing that list and then notifying.
         */
        private List<HistoryItem> items;

        public HistoryAdapter(List<HistoryItem> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the parent for layout parameters but does not attach, because RecyclerView adds
            // the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes filteredItems directly, so that list must not change without a
            // notify call, or the adapter can read a stale index.
            HistoryItem item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once for each created row, so bind only has to set text, the
         * icon and the listeners.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView fileName;
            TextView saveDate;
            TextView fileType;
            TextView saveLocation;
            ImageView fileTypeIcon;
            ImageView moreOptions;

            ViewHolder(View itemView) {
                super(itemView);
                fileName = itemView.findViewById(R.id.file_name);
                saveDate = itemView.findViewById(R.id.save_date);
                fileType = itemView.findViewById(R.id.file_type);
                saveLocation = itemView.findViewById(R.id.save_location);
                fileTypeIcon = itemView.findViewById(R.id.file_type_icon);
                moreOptions = itemView.findViewById(R.id.more_options);
            }

            /**
             * Called again whenever a row is recycled, so the listeners are replaced here each
             * time to point at the current item rather than the one the row showed before.
             */
            void bind(HistoryItem item) {
                fileName.setText(item.fileName);
                saveDate.setText(item.getFormattedDate());
                fileType.setText(item.fileType);
                saveLocation.setText("\ud83d\udcc1 " + item.saveLocation);

                // Set file type icon based on file extension and MIME type
                setFileTypeIcon(fileTypeIcon, item);

                // Click to open file
                itemView.setOnClickListener(v -> openFile(item));
                
                // Show more options dialog
                moreOptions.setOnClickListener(v -> showItemOptions(item));
            }

            /**
             * MIME type checks come first, and the file name is only a fallback for APK, archive
             * and Word files. Example: "application/vnd.android.package-archive" hits the APK
             * branch before the general application branch. "application/zip" falls into the
             * application branch and gets the archive icon. An empty MIME type with the name
             * "x.apk" still gets the APK icon, but "x.zip" with an empty type gets the generic
             * one, since the zip name check sits inside the application branch.
             */
            private void setFileTypeIcon(ImageView iconView, HistoryItem item) {
                String mimeType = item.mimeType != null ? item.mimeType.toLowerCase() : "";
                String fileName = item.fileName != null ? item.fileName.toLowerCase() : "";
                
                if (mimeType.startsWith("image")) {
                    iconView.setImageResource(R.drawable.ic_file_image);
                } else if (mimeType.startsWith("video")) {
                    iconView.setImageResource(R.drawable.ic_file_video);
                } else if (mimeType.startsWith("audio")) {
                    iconView.setImageResource(R.drawable.ic_file_audio);
                } else if (mimeType.contains("pdf")) {
                    iconView.setImageResource(R.drawable.ic_file_pdf);
                } else if (mimeType.contains("apk") || mimeType.contains("android.package-archive") || fileName.endsWith(".apk")) {
                    iconView.setImageResource(R.drawable.ic_file_apk);
                } else if (mimeType.startsWith("application/")) {
                    // Zip/Archive files
                    if (mimeType.contains("zip") || mimeType.contains("rar") || fileName.endsWith(".zip") || fileName.endsWith(".rar")) {
                        iconView.setImageResource(R.drawable.ic_file_archive);
                    } else if (mimeType.contains("document") || mimeType.contains("msword") || mimeType.contains("wordprocessingml") ||
                               fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
                        iconView.setImageResource(R.drawable.ic_file_document);
                    } else {
                        iconView.setImageResource(R.drawable.ic_file_generic);
                    }
                } else if (mimeType.startsWith("text/")) {
                    iconView.setImageResource(R.drawable.ic_file_document);
                } else {
                    iconView.setImageResource(R.drawable.ic_file_generic);
                }
            }

            /**
             * Tries a series of targets in order. With no URI it goes to the folder view, and APK
             * files go to the location view. Other files get a view intent pinned to the resolved
             * handler. On any exception it makes a plain untyped view attempt and then, as a last
             * step, opens the folder view.
             */
            private void openFile(HistoryItem item) {
                try {
                    // First check if we have the file URI
                    if (item.fileUri == null || item.fileUri.isEmpty()) {
                        // If no URI, try to open the file manager to the folder
                        openFileManagerForFolder(item);
                        return;
                    }

                    Uri uri = Uri.parse(item.fileUri);
                    
                    // Check if it's an APK file - they should navigate to the folder instead
                    boolean isApkFile = "application/vnd.android.package-archive".equals(item.mimeType) ||
                                       (item.fileName != null && item.fileName.toLowerCase().endsWith(".apk"));
                    
                    if (isApkFile) {
                        // For APK files, specifically navigate to their location
                        openFileLocation(item);
                        return;
                    }

                    // For non-APK files, try to open the actual file
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The stored MIME type is passed unchanged; the read and write grants let the
                    // receiving app open the content URI.
                    intent.setDataAndType(uri, item.mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    ResolveInfo resolveInfo = requireActivity().getPackageManager()
                            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // resolveActivity with MATCH_DEFAULT_ONLY finds the handler the system would
                    // pick, and the component is set to it so the intent goes there directly. When
                    // nothing resolves, the unchanged intent is still started. Android rejects it
                    // with ActivityNotFoundException when no app can take it, and the catch below
                    // turns that into the untyped retry.
                    if (resolveInfo != null) {
                        // Found a handler for this file
                        intent.setComponent(new ComponentName(
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name));
                        startActivity(intent);
                        return;
                    }

                    // If no handler found, fallback to original intent
                    startActivity(intent);

                } catch (Exception e) {
                    // If URI access fails, try a plain view intent
                    try {
                        // The retry drops the MIME type, so apps can match on the URI alone, and
                        // it grants read access only.
                        if (item.fileUri != null && !item.fileUri.isEmpty()) {
                            Uri uri = Uri.parse(item.fileUri);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } else {
                            // Last resort - open file manager to folder
                            openFileManagerForFolder(item);
                        }
                    } catch (Exception e2) {
                        // Even after the failure toast, the folder view is still attempted, so the
                        // user is always sent somewhere to look for the file.
                        Toast.makeText(getContext(), "Unable to open file: " + item.fileName, Toast.LENGTH_SHORT).show();
                        // Try to at least open the file manager
                        openFileManagerForFolder(item);
                    }
                }
            }

            /**
             * Asks a file manager to show the URI as a directory, with the initial-URI extra set
             * to the same URI. It starts through the Context and without the new-task flag. Any
             * failure, including no matching app, ends in a toast and a log entry.
             */
            private void openFileLocation(HistoryItem item) {
                try {
                    Uri fileUri = Uri.parse(item.fileUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "vnd.android.document/directory");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.provider.extra.INITIAL_URI", fileUri);
                    
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Could not open file location. No compatible file manager found.", Toast.LENGTH_SHORT).show();
                    Log.e("RecentFragment", "Error opening file location", e);
                }
            }


            private String getBroadMimeType(String mimeType) {
                if (mimeType == null) return "*/*";
                
                if (mimeType.startsWith("image/")) {
                    return "image/*";
                } else if (mimeType.startsWith("video/")) {
                    return "video/*";
                } else if (mimeType.startsWith("audio/")) {
                    return "audio/*";
                } else if (mimeType.startsWith("text/")) {
                    return "text/*";
                } else if (mimeType.startsWith("application/")) {
                    if (mimeType.contains("apk") || mimeType.contains("android.package-archive")) {
                        return "application/vnd.android.package-archive";
                    }
                    return "application/*";
                }
                return "*/*";
            }

            private void openAppForType(HistoryItem item) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent launchIntent;
                    
                    if (item.mimeType.startsWith("image/")) {
                        // Try Google Photos
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.photos");
                        if (launchIntent == null) {
                            // Fallback to any app that can handle images
                            launchIntent = new Intent(Intent.ACTION_VIEW);
                            launchIntent.setType("image/*");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } else if (item.mimeType.startsWith("video/")) {
                        // Any video player
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setType("video/*");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (item.mimeType.startsWith("audio/")) {
                        // Any audio player
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setType("audio/*");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (item.mimeType.contains("pdf")) {
                        // Any PDF reader
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setType("application/pdf");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        // For other file types, just open file manager to folder
                        openFileManagerForFolder(item);
                        return;
                    }
                    
                    if (launchIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(launchIntent);
                        Toast.makeText(getContext(), "Look for: " + item.fileName, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "No app found for " + item.fileType + " files", Toast.LENGTH_SHORT).show();
                        // Fallback to file manager
                        openFileManagerForFolder(item);
                    }
                } catch (Exception e) {
                    // If anything fails, just open file manager
                    openFileManagerForFolder(item);
                }
            }

            /**
             * Maps the five known save-location labels to external-storage document tree URIs; any
             * other label skips straight to the generic view. A null saveLocation makes the string
             * switch throw NullPointerException, which the outer catch turns into the short toast.
             */
            private void openFileManagerForFolder(HistoryItem item) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    
                    // Storage document tree URIs for the known folders
                    Uri folderUri = null;
                    switch (item.saveLocation) {
                        case "Downloads":
                            folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
                            break;
                        case "Pictures":
                            folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
                            break;
                        case "Documents":
                            folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
                            break;
                        case "Movies":
                            folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
                            break;
                        case "Music":
                            folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
                            break;
                    }
                    
                    if (folderUri != null) {
                        intent.setData(folderUri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        // The tree URI is started only when some app resolves it; otherwise
                        // control falls through to the generic intent instead of failing.
                        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                            startActivity(intent);
                            Toast.makeText(getContext(), "Look for: " + item.fileName, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    
                    // Generic fallback - open any viewer and point the user to the folder
                    Intent genericIntent = new Intent(Intent.ACTION_VIEW);
                    genericIntent.setType("*/*");
                    genericIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    try {
                        startActivity(genericIntent);
                        Toast.makeText(getContext(), "Navigate to " + item.saveLocation + " folder", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Final fallback - just show info
                        Toast.makeText(getContext(), "File saved to " + item.saveLocation + " folder", Toast.LENGTH_LONG).show();
                    }
                    
                } catch (Exception e) {
                    Toast.makeText(getContext(), "File was saved to " + item.saveLocation, Toast.LENGTH_SHORT).show();
                }
            }

            private PackageManager getPackageManager() {
                return requireActivity().getPackageManager();
            }

            /**
             * Builds the options dialog from a custom layout. Each option dismisses the dialog
             * first and then runs its action, so a follow-up confirmation dialog does not stack on
             * top of it.
             */
            private void showItemOptions(HistoryItem item) {
                // Create dialog using custom layout
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Inflated with a null parent because the dialog supplies the window; the layout
                // root's own layout parameters are therefore not applied.
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_file_options, null);
                builder.setView(dialogView);
                
                AlertDialog dialog = builder.create();
                // Making the window background transparent leaves only the layout's own background
                // visible instead of the default dialog frame.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                
                // Initialize dialog views
                ImageView dialogFileIcon = dialogView.findViewById(R.id.dialog_file_icon);
                TextView dialogFileName = dialogView.findViewById(R.id.dialog_file_name);
                TextView dialogFileType = dialogView.findViewById(R.id.dialog_file_type);
                TextView dialogFileDate = dialogView.findViewById(R.id.dialog_file_date);
                TextView dialogSaveLocation = dialogView.findViewById(R.id.dialog_save_location);
                
                LinearLayout optionOpenFile = dialogView.findViewById(R.id.option_open_file);
                LinearLayout optionShareFile = dialogView.findViewById(R.id.option_share_file);
                LinearLayout optionCopyName = dialogView.findViewById(R.id.option_copy_name);
                LinearLayout optionRemoveFromList = dialogView.findViewById(R.id.option_remove_from_list);
                LinearLayout optionDeleteFile = dialogView.findViewById(R.id.option_delete_file);
                
                MaterialButton buttonCancel = dialogView.findViewById(R.id.button_cancel);
                
                // Set file information
                dialogFileName.setText(item.fileName);
                dialogFileType.setText(item.fileType);
                dialogFileDate.setText(item.getFormattedDate());
                dialogSaveLocation.setText(item.saveLocation);
                
                // Set file icon
                setDialogFileIcon(dialogFileIcon, item.mimeType);
                
                // Set up click listeners
                optionOpenFile.setOnClickListener(v -> {
                    dialog.dismiss();
                    openFile(item);
                });
                
                optionShareFile.setOnClickListener(v -> {
                    dialog.dismiss();
                    shareFile(item);
                });
                
                optionCopyName.setOnClickListener(v -> {
                    dialog.dismiss();
                    copyFileName(item);
                });
                
                optionRemoveFromList.setOnClickListener(v -> {
                    dialog.dismiss();
                    showRemoveFromListConfirmation(item);
                });
                
                optionDeleteFile.setOnClickListener(v -> {
                    dialog.dismiss();
                    showDeleteConfirmation(item);
                });
                
                buttonCancel.setOnClickListener(v -> dialog.dismiss());
                
                dialog.show();
            }
            
            /**
             * Uses the same ladder as setFileTypeIcon but reads only the MIME type, and null
             * counts as generic. The dialog icon can therefore differ from the list icon when the
             * type is empty and only the file name says APK, ZIP, RAR or Word. Example: an empty
             * type with "x.apk" shows the APK icon in the list but the generic icon here.
             */
            private void setDialogFileIcon(ImageView imageView, String mimeType) {
                if (mimeType == null) {
                    imageView.setImageResource(R.drawable.ic_file_generic);
                    return;
                }
                
                String fileType = mimeType.toLowerCase();
                
                // Check by MIME type
                if (fileType.startsWith("image")) {
                    imageView.setImageResource(R.drawable.ic_file_image);
                } else if (fileType.startsWith("video")) {
                    imageView.setImageResource(R.drawable.ic_file_video);
                } else if (fileType.startsWith("audio")) {
                    imageView.setImageResource(R.drawable.ic_file_audio);
                } else if (fileType.contains("pdf")) {
                    imageView.setImageResource(R.drawable.ic_file_pdf);
                } else if (fileType.contains("apk") || fileType.contains("android.package-archive")) {
                    imageView.setImageResource(R.drawable.ic_file_apk);
                } else if (fileType.startsWith("application/")) {
                    // Check for specific application types
                    if (fileType.contains("zip") || fileType.contains("rar")) {
                        imageView.setImageResource(R.drawable.ic_file_archive);
                    } else if (fileType.contains("document") || fileType.contains("msword") || fileType.contains("wordprocessingml")) {
                        imageView.setImageResource(R.drawable.ic_file_document);
                    } else {
                        imageView.setImageResource(R.drawable.ic_file_generic);
                    }
                } else if (fileType.startsWith("text/")) {
                    imageView.setImageResource(R.drawable.ic_file_document);
                } else {
                    imageView.setImageResource(R.drawable.ic_file_generic);
                }
            }

            /**
             * Only the positive button acts; Cancel passes a null listener, which just closes the
             * dialog.
             */
            private void showDeleteConfirmation(HistoryItem item) {
                new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Delete File")
                    .setMessage("Are you sure you want to permanently delete this file from your device?\n\n\ud83d\udcc4 " + item.fileName + "\n\nThis action cannot be undone.")
                    .setPositiveButton("Delete", (dialog, which) -> {
                        deleteFileFromDevice(item);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            }

            private void showRemoveFromListConfirmation(HistoryItem item) {
                new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Remove from History")
                    .setMessage("Remove this file from history list?\n\n\ud83d\udcc4 " + item.fileName + "\n\nThe file will remain on your device.")
                    .setPositiveButton("Remove", (dialog, which) -> {
                        removeFromList(item);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            }

            /**
             * The history entry is removed only after the device copy is reported deleted, so a
             * failed delete leaves the entry in the list.
             */
            private void deleteFileFromDevice(HistoryItem item) {
                try {
                    if (item.fileUri != null && !item.fileUri.isEmpty()) {
                        Uri fileUri = Uri.parse(item.fileUri);
                        
                        // Try multiple deletion methods
                        boolean deleted;
                        
                        // Method 1: Try DocumentsContract
                        try {
                            // DocumentsContract.deleteDocument is tried first. If it throws,
                            // ContentResolver.delete is tried on the same URI, and a row count
                            // above zero counts as success. An exception from that second call
                            // reaches the outer catch, which shows its message.
                            deleted = DocumentsContract.deleteDocument(
                                requireActivity().getContentResolver(), 
                                fileUri
                            );
                        } catch (Exception e) {
                            // If DocumentsContract fails, try content resolver
                            int deletedRows = requireActivity().getContentResolver().delete(fileUri, null, null);
                            deleted = (deletedRows > 0);
                        }
                        
                        if (deleted) {
                            // Remove from history list
                            removeFromList(item);
                            Toast.makeText(getContext(), "File deleted successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Could not delete file - it may have been moved or deleted already", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Cannot delete: File location unknown", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error deleting file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }


            private void shareFile(HistoryItem item) {
                try {
                    // With a stored URI, the file itself is sent as EXTRA_STREAM with a read
                    // grant. Without one, or if anything throws, only a text summary is shared.
                    if (item.fileUri != null && !item.fileUri.isEmpty()) {
                        Uri fileUri = Uri.parse(item.fileUri);
                        
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(item.mimeType);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.fileName);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        // Checked before starting, so a missing handler produces a toast instead
                        // of an exception.
                        if (shareIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                            startActivity(Intent.createChooser(shareIntent, "Share " + item.fileName));
                        } else {
                            Toast.makeText(getContext(), "No apps available to share this file", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Fallback - share as text if no file URI
                        shareFileInfo(item);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error sharing file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // Fallback to sharing file info
                    shareFileInfo(item);
                }
            }

            /**
             * Removes the same object from both lists, which works by identity because HistoryItem
             * has no equals override. It then rewrites the whole stored array from historyItems in
             * its current newest-first order. Entries that fail to serialize are left out of the
             * rewrite.
             */
            private void removeFromList(HistoryItem item) {
                try {
                    // Remove from the history items list
                    historyItems.remove(item);
                    filteredItems.remove(item);
                    
                    // Update SharedPreferences
                    JSONArray jsonArray = new JSONArray();
                    for (HistoryItem historyItem : historyItems) {
                        try {
                            jsonArray.put(historyItem.toJson());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    prefs.edit().putString("file_history", jsonArray.toString()).apply();
                    
                    // Update UI
                    adapter.notifyDataSetChanged();
                    // The counters and the empty state are refreshed here because the lists were
                    // edited directly rather than through loadHistory.
                    updateStats();
                    updateEmptyState();
                    
                    Toast.makeText(getContext(), "\u2705 Removed from recent files", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "\u274c Error removing from list", Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Shares a four-line text summary of name, relative date, location and type through
             * the chooser; used when there is no URI to send or when sending the file failed.
             */
            private void shareFileInfo(HistoryItem item) {
                String shareText = "\ud83d\udcc4 " + item.fileName + "\n" +
                                  "\ud83d\udcc5 " + item.getFormattedDate() + "\n" +
                                  "\ud83d\udcc1 " + item.saveLocation + "\n" +
                                  "\ud83d\uddc2\ufe0f " + item.fileType;
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "File Info: " + item.fileName);
                startActivity(Intent.createChooser(shareIntent, "Share File Info"));
            }

            /**
             * Copies only the file name, as plain text under the clip label "File Name", and
             * replaces whatever the clipboard held before.
             */
            private void copyFileName(HistoryItem item) {
                ClipboardManager clipboard = (ClipboardManager) 
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("File Name", item.fileName);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "File name copied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
