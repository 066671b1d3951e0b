/*
 * Shows the first-launch screen. Its Get started button stores the onboarding_completed flag in
 * the preferences file MainActivity reads, then opens MainActivity and finishes itself.
 */
package com.solratro.photoandvideosaver;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-launch screen. MainActivity redirects here until "onboarding_completed" is stored.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        findViewById(R.id.button_get_started).setOnClickListener(v -> {
            // apply() writes to disk later but updates the in-memory preferences at once, so the
            // MainActivity started next already sees the flag.
            getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE).edit()
                    .putBoolean("onboarding_completed", true).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
