package com.solratro.photoandvideosaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Home tab: the number of files saved so far, and shortcuts to the Recent and Settings tabs.
 */
public class HomeFragment extends Fragment {
    private static final String KEY_SAVED_FILES = "saved_files_count";

    private TextView savedFilesCount;

    // Called once per saved file by both save paths in MainActivity
    public static void incrementStats(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_SAVED_FILES, prefs.getInt(KEY_SAVED_FILES, 0) + 1).apply();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        savedFilesCount = view.findViewById(R.id.saved_files_count);
        view.findViewById(R.id.button_history).setOnClickListener(v -> ((MainActivity) requireActivity()).navigateToHistory());
        view.findViewById(R.id.button_settings).setOnClickListener(v -> ((MainActivity) requireActivity()).navigateToSettings());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so saves made while this tab was hidden show up.
        int count = requireContext().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_SAVED_FILES, 0);
        savedFilesCount.setText(String.valueOf(count));
    }
}
