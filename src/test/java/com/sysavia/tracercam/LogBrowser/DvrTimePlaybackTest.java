package com.sysavia.tracercam.LogBrowser;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import standin.device.Device;

/** Job 14: DVR time search (record days, record map) and the player; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DvrTimePlaybackTest {

    static android.app.AlertDialog shown(FragmentManager fm, String tag) throws Exception {
        assertTrue(until(() -> fm.findFragmentByTag(tag) != null, 10000));
        return (android.app.AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    static View content(Dialog d) { return ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0); }

    /** Picks the local date and time in the start-time pickers; returns the record days line. */
    static String pick(DvrPlaybackSetting setting, Calendar c) throws Exception {
        setting.findViewById(R.id.dvr_playback_search_starttime).performClick();
        android.app.AlertDialog date = shown(setting.getFragmentManager(), "datepicker");
        ViewGroup box = (ViewGroup) content(date);
        String days = ((TextView) box.getChildAt(1)).getText().toString();
        ((DatePicker) box.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.app.AlertDialog time = shown(setting.getFragmentManager(), "time picker");
        time.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();  // off the hour field, which reverts on leaving
        ((TimePicker) content(time)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) content(time)).setMinute(c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return days;
    }

    @Test
    public void recordedMinutePlaysEmptyOneSaysSo() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(DvrEventSearchTest.zone(true));
        Device d = StandIn.start("dvr4");
        try {
            DvrEventSearchTest.select(d, 1);
            DvrPlaybackSetting setting = Robolectric.buildActivity(DvrPlaybackSetting.class, new Intent()
                    .putExtra("logEventChannel", 1).putExtra("IP", "127.0.0.1").putExtra("Port", String.valueOf(d.port))
                    .putExtra("Account", "admin").putExtra("Password", "admin")).setup().get();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -8);
            c.set(Calendar.HOUR_OF_DAY, 12);
            String days = pick(setting, c);
            assertTrue(days, days.matches("Recorded: .*\\b" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            setting.findViewById(R.id.dvr_playback_play).performClick();
            assertTrue(until(() -> {
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message != null && message.getText().toString().equals("No Recording Data");
            }, 10000));
            assertNull(shadowOf(setting).getNextStartedActivity());

            c = Calendar.getInstance();
            c.add(Calendar.HOUR_OF_DAY, -2);
            pick(setting, c);
            setting.findViewById(R.id.dvr_playback_play).performClick();
            assertTrue(until(() -> shadowOf(setting).peekNextStartedActivity() != null, 10000));
            Intent play = shadowOf(setting).getNextStartedActivity();
            assertEquals(0, play.getIntExtra("PlayBackType", -1));
            assertEquals(0, play.getIntExtra("setPlaybackTime", -1));
            // the device is asked for the picked wall-clock minute, written as UTC
            long wall = c.getTimeInMillis() + TimeZone.getDefault().getOffset(c.getTimeInMillis());
            assertEquals(wall / 60000 * 60, (long) IPCamApplication.getInstance().getDvrPlaybackTime());
        } finally {
            d.stop();
            TimeZone.setDefault(saved);
        }
    }

    static long last(List<long[]> frames) { return frames.get(frames.size() - 1)[1]; }

    @Test
    public void playerControlsReachTheDeviceAndChangeTheFrames() throws Exception {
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
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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

            TextView rate = v.findViewById(R.id.Dvr_show_rate);
            v.findViewById(R.id.Dvr_player_play_forward_button).performClick();
            assertEquals("2x", rate.getText().toString());
            until(() -> false, 800);
            long fast = last(frames);
            until(() -> false, 2000);
            assertTrue(last(frames) - fast >= 3);
            v.findViewById(R.id.Dvr_player_play_rewind_button).performClick();
            until(() -> !HuntStreamManager.getInstance().getCGILoadingLock(), 3000);
            v.findViewById(R.id.Dvr_player_play_rewind_button).performClick();
            assertEquals("-2x", rate.getText().toString());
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
            LogBrowserTest.gesture(((ViewGroup) v.findViewById(R.id.dvr_single_playback_image)).getChildAt(0), 50, 50);
            assertEquals(View.VISIBLE, bar.getVisibility());
            c.pause().stop().destroy();
        } finally {
            HuntStreamManager.getInstance().stop();
            d.stop();
        }
    }

    @Test
    public void pushOfAnUnknownDeviceSaysSoAndLeaves() {
        DvrPlaybackView v = Robolectric.buildActivity(DvrPlaybackView.class, new Intent().putExtra("FROM_PUSH", true)
                .putExtra("PlayBackType", 1).putExtra("message", "{\"push\":\"ev_20261201120000\",\"mac\":\"00:00:00:00:00:00\",\"ch\":0}"))
                .setup().get();
        assertTrue(v.isFinishing());
        assertEquals(v.getString(R.string.alert_dialog_no_node), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordMapChecksEveryMinuteOfTheDayOnly() {
        DvrPlaybackSetting setting = new DvrPlaybackSetting();
        byte[] map = new byte[1500];
        assertFalse(setting.isDataExist(map, "2024-03-01 00:00", "1 min"));
        Arrays.fill(map, 4, 28 + 24 * 60, (byte) 1);
        assertTrue(setting.isDataExist(map, "2024-03-01 00:00", "1 min"));
        assertTrue(setting.isDataExist(map, "2024-03-01 23:59", "1 min"));
        assertTrue(setting.isDataExist(map, "2024-03-01 23:30", "60 min"));
        map[28 + 23 * 60 + 45] = 0;
        assertFalse(setting.isDataExist(map, "2024-03-01 23:30", "60 min"));
        assertTrue(setting.isDataExist(map, "2024-03-01 23:46", "15 min"));
        assertFalse(setting.isDataExist(map, "2024-03-01", "1 min"));
    }

    @Test
    public void playbackTimeStringHasZeroBasedMonth() {
        IPCamApplication app = IPCamApplication.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.DECEMBER, 31, 23, 59, 30);
        app.setDvrPlaybackTime((int) (utc.getTimeInMillis() / 1000));
        assertEquals("241131235930", app.getDvrPlaybackTimeString());
        assertEquals("250001000030", app.getDvrPlaybackTimeStringStart_formatPlayBack(60));
        assertEquals("250001000030", new DvrPlaybackView().convertToCGITimeFormat(app.getDvrPlaybackTime() + 60));
    }
}
