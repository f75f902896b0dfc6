/*
 * Drives activities through Robolectric ActivityControllers kept in a static map from each
 * activity to its controller, so follow, back and recreate can move the lifecycle of screens
 * started earlier. Each step idles the main looper so posted work runs before the caller looks.
 * Screens are read back as text by a depth-first walk of the view tree, or drawn into PNG files;
 * only recreate removes map entries.
 */
package com.quanoren.aw.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric the way Android would: the manifest's launcher activity, then each
 * activity that the one on screen starts.
 */
public final class AppRunner {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private AppRunner() {
    }

    /** Starts the launcher activity and lets the splash screen hand over. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        // Advances the paused main looper by two seconds, running delayed work such as the splash
        // hand-off, so its start request is queued before follow looks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return follow(splash);
    }

    /**
     * Starts, in turn, each activity that was asked for, and returns the last one. As on Android,
     * the one it covers is paused first and stopped after, and destroyed if it has finished.
     */
    public static Activity follow(Activity current) throws Exception {
        Intent next;
        // Each pass takes one started intent, so a chain of screens each starting the next is
        // followed to the last.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> covered = controllers.get(current);
            if (covered != null) {
                // Paused before the new screen starts and stopped after, the order Android uses
                // when one activity covers another.
                covered.pause();
            }
            current = start(next);
            if (covered != null) {
                covered.stop();
                // Only a finishing activity is destroyed; one left in the back stack stays stopped
                // in the map for back.
                if (covered.get().isFinishing()) {
                    covered.destroy();
                }
            }
        }
        return current;
    }

    /** Closes the finished screen on top and brings back the one it covered, as Android does. */
    public static void back(Activity finished, Activity covered) throws Exception {
        // Both screens must have come from this class, or the null controller throws
        // NullPointerException.
        controllers.get(finished).pause().stop().destroy();
        controllers.get(covered).restart().resume();
        waitFor(() -> true);
    }

    /** Destroys the screen and makes it anew from its saved state, as Android may; returns the new one. */
    public static Activity recreate(Activity screen) {
        // A screen not in the map throws NullPointerException; the old instance's key is dropped
        // before the new instance is added.
        ActivityController<? extends Activity> controller = controllers.remove(screen).recreate();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible, so it
        // is on screen when returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Runs the main looper, with the background tasks it waits on, until the condition holds or
     * ten seconds pass.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            // Sleeping between idles gives background threads real time to finish and post results
            // for the next idle to run.
            Thread.sleep(20);
        }
        // One last idle after the condition holds, so callbacks posted by the work that made it
        // true also run.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, with the background tasks it waits on, for the given time. */
    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Example: runFor(500) idles and sleeps for half a second; since waitFor gives up at ten
        // seconds, values above about 10000 fail with AssertionError.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The text of every view on screen, top to bottom, one per line. */
    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /** The text of every view shown under root, top to bottom, one per line. */
    public static String visibleText(View root) {
        StringBuilder text = new StringBuilder();
        appendText(root, text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        // isShown also needs every ancestor visible and attached, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so an empty field shows its placeholder; with
            // neither, nothing is added.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, depth first; this layout order is what top to
            // bottom means here, not measured positions.
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the laid-out size; a root with width or height 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
