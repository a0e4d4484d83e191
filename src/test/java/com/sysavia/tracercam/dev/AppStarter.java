/*
 * Starts the app the way a launcher would, inside Robolectric. It builds the manifest's launcher
 * activity, then polls in real time until that splash screen asks to start another activity, and
 * builds that target as a visible activity itself. It then prints the decor view's tree one view
 * per line and draws it into a PNG. The steps must run in this order: the second activity only
 * exists once the splash's intent has been recorded.
 */
package com.sysavia.tracercam.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a unit test (name doesn't match Surefire's patterns): "starts" the app like a launcher would,
 * prints the view tree and writes target/screenshot.png. Run via {@link Launch} (mvn -q test-compile exec:exec).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStarter {

    @Test
    public void start() throws Exception {
        // 1. the LAUNCHER activity from the manifest
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launch intent resolves the MAIN/LAUNCHER activity of this package; its component
        // class name is what activityClass loads.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launcher);
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();

        // 2. let its Timer fire (real time), then run what it posted to the main thread
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is wall-clock time, 8 seconds, because the splash's timer fires on real
        // time rather than on the paused looper; each 20 ms pass idles the main looper so the work
        // the timer posted actually runs.
        long deadline = System.currentTimeMillis() + 8000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            main.idle();
        }
        System.out.println("splash started: " + next);

        // 3. Robolectric records startActivity() only; launch the target ourselves
        Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().visible().get();
        main.idle();

        View root = activity.getWindow().getDecorView();
        dump(root, "");

        // The bitmap takes the decor view's laid-out size, which visible() produced; at
        // w360dp-h640dp and xhdpi (2x) that is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screenshot" system property overrides the default path, and the path is made
        // absolute so the printed location is usable from any directory.
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // The compress result is only printed (true when the PNG was written), not checked.
            System.out.println("compress: " + bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + png);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Prints the view's simple class name, its id, the quoted text for TextViews, its left/top
     * position and size, and "(hidden)" when not VISIBLE, then recurses into the children with two
     * more spaces of indent.
     */
    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
