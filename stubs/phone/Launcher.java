package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solratro.photoandvideosaver.MainActivity;
import com.solratro.photoandvideosaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's start under Robolectric, doing the phone's part and no more: it opens MainActivity
 * with the launcher intent and follows the activities the app starts. With -Dshare=a.jpg,b.mp4 it
 * first passes onboarding as a user would, then shares those files to MainActivity (one file as
 * ACTION_SEND, several as ACTION_SEND_MULTIPLE), answers the picker with the folder -Dfolder
 * (default Download/Saver) of the storage stand-in in -Dstorage (default target/storage) and runs
 * the main looper until the copy threads have posted their results. It prints the toasts and the
 * visible texts, and writes the window to -Dscreenshot (default target/screenshot.png).
 * Not a test: surefire runs it only when named, see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUriGrants.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private int toastsPrinted;

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        ExternalStorageProvider.install(storage);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String share = System.getProperty("share", "");
        if (!share.isEmpty()) {
            if (!(activity instanceof MainActivity)) {
                show(activity);
                System.out.println("-- pressing \"Get started\"");
                activity.findViewById(R.id.button_get_started).performClick();
                activity = follow(activity);
            }
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : share.split(",")) {
                uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            }
            Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("*/*");
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            System.out.println("-- sharing " + uris);
            activity = launch(intent);
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                System.out.println("-- picker answered with " + DocumentPicker.answer(activity, System.getProperty("folder", "Download/Saver"))
                        + " (" + storage + ")");
            }
            for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
                runOneTask();
                Thread.sleep(10);
            }
        }
        show(activity);
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return follow(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** While the activity has finished, starts the next activity of the app that it started. */
    private Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (activity.isFinishing() && next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Runs one main-looper task, so that each toast is printed before the next one replaces it. */
    private void runOneTask() {
        ShadowLooper.runMainLooperOneTask();
        for (; toastsPrinted < ShadowToast.shownToastCount(); toastsPrinted++) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show(Activity activity) throws IOException {
        do {
            runOneTask();
        } while (!ShadowLooper.shadowMainLooper().isIdle());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
