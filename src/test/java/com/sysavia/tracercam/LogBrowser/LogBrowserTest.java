package com.sysavia.tracercam.LogBrowser;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.PushVideo.PushVideoActivity;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import standin.device.Device;

/** Job 15: the IP camera's SD card: dates, a day's files, an image, the schedule snapshots, a video. */
@RunWith(RobolectricTestRunner.class)
public class LogBrowserTest {

    /** A tap (x0 == x1) or a fling from x0 to x1 on the picture, then the gesture timeouts. */
    static void gesture(View picture, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
        if (x0 != x1) picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void datesFilesImageScheduleAndVideo() throws Exception {
        Device d = StandIn.start("ipcam");
        try {
            StandIn.add(d);
            IPCamApplication app = IPCamApplication.getInstance();
            app.setIPCamSelected(app.getIPCamPool().getIpcamSize() - 1);
            RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0).edit().putLong("INTERVAL_SCHEDULE", 100).commit();
            LogBrowser browser = Robolectric.buildActivity(LogBrowser.class, new Intent()).setup().get();
            ListView list = browser.findViewById(R.id.log_dialog_list);
            assertTrue(until(() -> list.getAdapter().getCount() == 3, 10000));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), row(list, 0, R.id.log_content));

            list.performItemClick(null, 0, 0);
            assertTrue(until(() -> list.getAdapter().getCount() == 4, 10000));
            assertEquals("09:00:00", row(list, 3, R.id.log_time));

            list.performItemClick(null, 3, 0);
            ImageView picture = (ImageView) ((ViewGroup) browser.findViewById(R.id.log_browser_image)).getChildAt(0);
            assertTrue(until(() -> picture.getDrawable() instanceof BitmapDrawable, 10000));
            assertEquals(640, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
            browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(until(() -> list.getAdapter().getCount() == 4, 10000));

            list.performItemClick(null, 0, 0);
            Intent video = shadowOf(browser).getNextStartedActivity();
            assertEquals(PushVideoActivity.class.getName(), video.getComponent().getClassName());
            assertTrue(video.getStringExtra("uri").matches("http://admin:admin@127\\.0\\.0\\.1:" + d.port + "/.*/sd/\\d{8}/140000V\\.avi"));

            SeekBar frame = browser.findViewById(R.id.log_browser_seek);
            long start = System.nanoTime();
            list.performItemClick(null, 1, 0);
            assertTrue(until(() -> frame.getProgress() >= 3, 10000));
            long ms = (System.nanoTime() - start) / 1000000;
            assertTrue(ms + " ms", ms >= 200 && ms < 2500);  // at the interval set, not the default 1 s
            gesture(picture, 100, 100);
            until(() -> false, 600);
            int paused = frame.getProgress();
            until(() -> false, 600);
            assertEquals(paused, frame.getProgress());
            gesture(picture, 100, 300);
            assertTrue(until(() -> frame.getProgress() == paused - 1 && !ShadowDialog.getLatestDialog().isShowing(), 5000));
            gesture(picture, 100, 100);
            assertTrue(until(() -> frame.getProgress() == 9, 10000));
            until(() -> false, 400);
            gesture(picture, 100, 100);
            gesture(picture, 300, 100);
            assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
            assertEquals(9, frame.getProgress());
            gesture(picture, 100, 300);  // paused: one frame back, then back to the day's files
            assertTrue(until(() -> frame.getProgress() == 8 && !ShadowDialog.getLatestDialog().isShowing(), 5000));
            browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(until(() -> list.getAdapter().getCount() == 4, 10000));
            list.performItemClick(null, 1, 0);  // the schedule opened again plays on its own to the end
            assertTrue(until(() -> frame.getProgress() == 9, 10000));
        } finally {
            d.stop();
        }
    }
}
