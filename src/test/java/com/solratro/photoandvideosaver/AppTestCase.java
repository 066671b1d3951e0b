package com.solratro.photoandvideosaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import phone.ExternalStorageProvider;

/** Starts the app as the phone would, with the storage stand-in on a temporary folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = phone.ShadowUriGrants.class)
public abstract class AppTestCase {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void installStorage() {
        ExternalStorageProvider.install(disk.getRoot());
    }

    @After
    public void destroyActivities() {
        // AppCompat keeps the night mode and its live activities in static fields, which outlive
        // a test: a night mode change in a later test would recreate this test's activities.
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent.setClass(context, activityClass));
        controllers.add(controller);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    protected MainActivity start(Intent intent) {
        return launch(MainActivity.class, intent);
    }

    /** Starts MainActivity with the intent, onboarding having been completed before. */
    protected MainActivity share(Intent intent) {
        prefs.edit().putBoolean("onboarding_completed", true).apply();
        return start(intent);
    }

    /** Recreates the activity as a rotation or a theme change does, and returns the new one. */
    protected MainActivity recreate(MainActivity activity) {
        ActivityController<?> controller = controllers.stream().filter(c -> c.get() == activity).findFirst().get();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return (MainActivity) controller.get();
    }

    /** Opens the app's main screen on the given tab. */
    protected MainActivity startOnTab(int tab) {
        MainActivity activity = share(new Intent(Intent.ACTION_MAIN));
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A document of the storage stand-in, such as "Pictures/cat.jpg", holding the text. */
    protected Uri document(String path, String content) throws Exception {
        File file = new File(disk.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    protected String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(disk.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the save threads have posted their results and the activity finished. */
    protected void waitUntilFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The Recent tab's list, once the rows have been laid out. */
    protected static RecyclerView rows(Activity activity) {
        RecyclerView rows = activity.findViewById(R.id.history_recycler_view);
        ShadowLooper.idleMainLooper();
        return rows;
    }
}
