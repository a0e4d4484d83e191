package com.sysavia.tracercam.LogBrowser;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import standin.device.Device;

/** Job 14: DVR time search (record days, record map), and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DvrTimePlaybackTest {

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Picks the local date and time in the start-time pickers; returns the record days line. */
    static String pick(DvrPlaybackSetting setting, Calendar c) throws Exception {
        FragmentManager fm = setting.getFragmentManager();
        setting.findViewById(R.id.dvr_playback_search_starttime).performClick();
        assertTrue(until(() -> fm.findFragmentByTag("datepicker") != null, 10000));
        android.app.AlertDialog date = (android.app.AlertDialog) ((DialogFragment) fm.findFragmentByTag("datepicker")).getDialog();
        DatePicker picker = find(date.getWindow().getDecorView(), DatePicker.class);
        String days = ((TextView) ((ViewGroup) picker.getParent()).getChildAt(1)).getText().toString();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> fm.findFragmentByTag("time picker") != null, 5000));
        android.app.AlertDialog time = (android.app.AlertDialog) ((DialogFragment) fm.findFragmentByTag("time picker")).getDialog();
        TimePicker clock = find(time.getWindow().getDecorView(), TimePicker.class);
        time.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();  // off the hour field, which reverts on leaving
        clock.setHour(c.get(Calendar.HOUR_OF_DAY));
        clock.setMinute(c.get(Calendar.MINUTE));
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

            Calendar empty = Calendar.getInstance();
            empty.add(Calendar.DAY_OF_MONTH, -8);
            empty.set(Calendar.HOUR_OF_DAY, 12);
            String days = pick(setting, empty);
            assertTrue(days, days.matches("Recorded: .*\\b" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            setting.findViewById(R.id.dvr_playback_play).performClick();
            assertTrue(until(() -> {
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message != null && message.getText().toString().equals("No Recording Data");
            }, 10000));
            assertEquals(null, shadowOf(setting).getNextStartedActivity());

            Calendar recorded = Calendar.getInstance();
            recorded.add(Calendar.HOUR_OF_DAY, -2);
            pick(setting, recorded);
            setting.findViewById(R.id.dvr_playback_play).performClick();
            assertTrue(until(() -> shadowOf(setting).peekNextStartedActivity() != null, 10000));
            Intent play = shadowOf(setting).getNextStartedActivity();
            assertEquals(DvrPlaybackView.class.getName(), play.getComponent().getClassName());
            assertEquals(0, play.getIntExtra("PlayBackType", -1));
            assertEquals(0, play.getIntExtra("setPlaybackTime", -1));
            assertEquals(1, (int) IPCamApplication.getInstance().getChannelSelected());
            // the device is asked for the picked wall-clock minute, written as UTC
            Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            wall.clear();
            wall.set(recorded.get(Calendar.YEAR), recorded.get(Calendar.MONTH), recorded.get(Calendar.DAY_OF_MONTH),
                    recorded.get(Calendar.HOUR_OF_DAY), recorded.get(Calendar.MINUTE));
            assertEquals(wall.getTimeInMillis() / 1000, (long) IPCamApplication.getInstance().getDvrPlaybackTime());
        } finally {
            d.stop();
            TimeZone.setDefault(saved);
        }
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
        utc.set(2024, Calendar.MARCH, 5, 6, 7, 8);
        app.setDvrPlaybackTime((int) (utc.getTimeInMillis() / 1000));
        assertEquals("240205060708", app.getDvrPlaybackTimeString());
        assertEquals("240205060808", app.getDvrPlaybackTimeStringStart_formatPlayBack(60));
        assertEquals("06:08:08", app.getDvrPlaybackTimeStringStart_formatText(60));
        utc.set(2024, Calendar.DECEMBER, 31, 23, 59, 30);
        app.setDvrPlaybackTime((int) (utc.getTimeInMillis() / 1000));
        assertEquals("241131235930", app.getDvrPlaybackTimeString());
        assertEquals("250001000030", app.getDvrPlaybackTimeStringStart_formatPlayBack(60));
        assertEquals("250001000030", new DvrPlaybackView().convertToCGITimeFormat(app.getDvrPlaybackTime() + 60));
    }
}
