package com.sysavia.tracercam.LogBrowser;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import standin.device.Device;

/** The DVR player: retry, frames of the channel from the time, pause, rate, seek, audio, landscape bar. */
@RunWith(RobolectricTestRunner.class)
public class DvrPlayerTest {

    static long last(List<long[]> frames) { return frames.get(frames.size() - 1)[1]; }

    @Test
    public void pushOfAnUnknownDeviceSaysSoAndLeaves() {
        DvrPlaybackView v = Robolectric.buildActivity(DvrPlaybackView.class, new Intent().putExtra("FROM_PUSH", true)
                .putExtra("PlayBackType", 1).putExtra("message", "{\"push\":\"ev_20261201120000\",\"mac\":\"00:00:00:00:00:00\",\"ch\":0}"))
                .setup().get();
        assertTrue(v.isFinishing());
        assertEquals(v.getString(R.string.alert_dialog_no_node), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsReachTheDeviceAndChangeTheFrames() throws Exception {
        Device d = StandIn.start("dvr4");
        try {
            DvrEventSearchTest.select(d, 2);
            long now = System.currentTimeMillis();
            int start = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000) - 600;
            IPCamApplication.getInstance().setDvrPlaybackTime(start);
            Intent intent = new Intent().putExtra("PlayBackType", 0).putExtra("setPlaybackTime", 0);
            ActivityController<DvrPlaybackView> first = Robolectric.buildActivity(DvrPlaybackView.class, intent).setup();
            ShadowLooper.idleMainLooper();
            ShadowDialog.getLatestDialog().findViewById(R.id.progress_dialog_Negative).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent retry = shadowOf(first.get()).getNextStartedActivity();
            assertTrue(first.get().isFinishing());
            assertEquals(0, retry.getIntExtra("setPlaybackTime", -1));
            first.pause().stop().destroy();

            ActivityController<DvrPlaybackView> c = Robolectric.buildActivity(DvrPlaybackView.class, retry).setup();
            DvrPlaybackView v = c.get();
            List<long[]> frames = DvrEventSearchTest.frames();
            assertTrue(until(() -> frames.size() > 2 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
            assertTrue(Math.abs(frames.get(0)[1] - start) <= 10);
            for (long[] f : frames) assertEquals(2, f[0]);

            View playPause = v.findViewById(R.id.Dvr_player_play_pause_button);
            playPause.performClick();
            until(() -> false, 800);
            int paused = frames.size();
            until(() -> false, 800);
            assertEquals(paused, frames.size());
            playPause.performClick();
            assertTrue(until(() -> frames.size() > paused + 2, 5000));

            v.findViewById(R.id.Dvr_player_play_forward_button).performClick();
            assertEquals("2x", ((TextView) v.findViewById(R.id.Dvr_show_rate)).getText().toString());
            until(() -> false, 800);
            long fast = last(frames);
            until(() -> false, 2000);
            assertTrue(last(frames) - fast >= 3);

            v.findViewById(R.id.Dvr_player_play_rewind_button).performClick();
            until(() -> !HuntStreamManager.getInstance().getCGILoadingLock(), 3000);
            v.findViewById(R.id.Dvr_player_play_rewind_button).performClick();
            assertEquals("-2x", ((TextView) v.findViewById(R.id.Dvr_show_rate)).getText().toString());
            until(() -> false, 800);
            long back = last(frames);
            assertTrue(until(() -> last(frames) < back - 1, 3000));

            SeekBar seek = v.findViewById(R.id.Dvr_log_browser_seek);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seek);
            seek.setProgress(40);
            drag.onStopTrackingTouch(seek);
            assertTrue(until(() -> Math.abs(last(frames) - start - 42) <= 3 && !ShadowDialog.getLatestDialog().isShowing(), 10000));

            v.findViewById(R.id.Dvr_player_PlayBackAudio_button_lands).performClick();
            assertTrue(until(() -> HuntStreamManager.getInstance().getStreamParserFrameCount() > 0, 5000));

            RuntimeEnvironment.setQualifiers("+land");
            c.configurationChange();
            View bar = v.findViewById(R.id.Dvr_bottom_layout);
            assertEquals(View.GONE, bar.getVisibility());
            until(() -> false, 500);  // the next frames bring the picture's touch handling back
            View picture = ((ViewGroup) v.findViewById(R.id.dvr_single_playback_image)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, bar.getVisibility());
            c.pause().stop().destroy();
        } finally {
            HuntStreamManager.getInstance().stop();
            d.stop();
        }
    }
}
