/*
 * Tests DVR event search and event playback against a dvr4 device started through StandIn, in two
 * parts. The first test runs a motion search from the settings screen, opens the first result and
 * checks that playback frames start near the event's time; it then picks a date and time three
 * hours back and checks the stored playback time. The second test compares the two event log
 * layouts the controller reads and checks how the browser turns an epoch-second window into the
 * listed events. The helpers zone, select and frames set a test time zone, store and select a DVR,
 * and collect the frames the stream manager delivers.
 */
package com.sysavia.tracercam.LogBrowser;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.widget.*;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.widget.FloatingSectionListView;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.device.Device;

/** Job 13: DVR event search and event playback; the event log and search window rules. */
@RunWith(RobolectricTestRunner.class)
public class DvrEventSearchTest {

    /** A zone with daylight saving, in effect now or not (but not within a month), whose offset now is the default's. */
    static TimeZone zone(boolean dstNow) {
        // The default zone's offset now, in ms; each returned zone must give this same offset
        // today.
        int base = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // The month six ahead of now, with 0-based months, so both DST transitions lie months
        // away. In March (2) far is 8, September.
        int far = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        // SimpleTimeZone's default saving is one hour. With DST on, the raw offset is one hour
        // less and DST runs from month far+1 round to far, so it covers now and the total equals
        // base; for March, October 1 to September 1. Otherwise DST lasts only from far to far+1,
        // six months off.
        return dstNow ? new SimpleTimeZone(base - 3600000, "dst", (far + 1) % 12, 1, 0, 0, far, 1, 0, 0)
                : new SimpleTimeZone(base, "std", far, 1, 0, 0, (far + 1) % 12, 1, 0, 0);
    }

    /** Stores the device and selects it with channel ch as the live view does. */
    static DvrController select(Device d, int ch) {
        // StandIn.add stores the device; the result is cast because DVR-only methods are used.
        DvrController dvr = (DvrController) StandIn.add(d);
        IPCamApplication app = IPCamApplication.getInstance();
        // The node just added is the last DVR in the pool.
        app.setDvrSelected(app.getIPCamPool().getDvrSize() - 1);
        app.setChannelSelected(ch);
        return dvr;
    }

    /** Channel and time (s) of the frames the player receives, in order. */
    static List<long[]> frames() {
        // A copy-on-write list, because the listener appends while the test thread reads the list
        // in until.
        List<long[]> frames = new CopyOnWriteArrayList<>();
        HuntStreamManager.getInstance().addListener(new HuntVideoStreamCallback() {
            // The time is divided by 1000 to give whole seconds, which the tests compare with
            // event seconds.
            public void onHuntVideoImage(int ch, long time, Bitmap b) { frames.add(new long[]{ch, time / 1000}); }
            public void setChannel(int ch) { }
            public void showMessage(String msg) { }
        });
        return frames;
    }

    @Test
    public void motionEventFoundAndPlayedAtItsTime() throws Exception {
        Device d = StandIn.start("dvr4");
        try {
            select(d, 0);
            LogBrowserDvrSetting setting = Robolectric.buildActivity(LogBrowserDvrSetting.class,
                    new Intent().putExtra(LogBrowserDvr.LOG_EVENT_CH, -1)).setup().get();
            ((Spinner) setting.findViewById(R.id.log_dvr_search_type)).setSelection(1);
            // Search type index 1 gives only motion events, which the loop below checks.
            setting.findViewById(R.id.log_dvr_search).performClick();

            LogBrowserDvr browser = Robolectric.buildActivity(LogBrowserDvr.class,
                    shadowOf(setting).getNextStartedActivity()).setup().get();
            FloatingSectionListView list = browser.findViewById(R.id.log_dialog_list);
            // More than one row means at least one event besides its section row.
            assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 10000));
            DvrLogAdapter adapter = (DvrLogAdapter) list.getAdapter();
            for (int s = 0; s < adapter.getSectionCount(); s++)
                for (int c = 0; c < adapter.getChildCount(s); c++)
                    assertEquals(DvrEventLog.DvrEventType.MOTION, adapter.getChildItem(s, c).getType());
            DvrEventLog event = adapter.getChildItem(0, 0);
            // Row 1 is taken as the first event after the section row at 0, the same event as
            // getChildItem(0, 0).
            list.performItemClick(adapter.getView(1, null, list), 1, 0);

            Intent play = shadowOf(browser).getNextStartedActivity();
            // Type 1 is the playback started from an event; the time search below gives 0.
            assertEquals(1, play.getIntExtra("PlayBackType", -1));
            assertEquals(event.getTimeInSeconds(), IPCamApplication.getInstance().getDvrPlaybackTime());
            ActivityController<DvrPlaybackView> player = Robolectric.buildActivity(DvrPlaybackView.class, play).setup();
            List<long[]> frames = frames();
            // Waits for a frame to arrive and the player's latest dialog to close.
            assertTrue(until(() -> !frames.isEmpty() && !ShadowDialog.getLatestDialog().isShowing(), 10000));
            // The first frame must be within 10 s of the event time.
            assertTrue(Math.abs(frames.get(0)[1] - event.getTimeInSeconds()) <= 10);
            player.pause().stop().destroy();

            // The search button opens a date picker and then a time picker.
            browser.findViewById(R.id.btn_search).performClick();
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, -3);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the date picker's OK handler show the time picker.
            ShadowLooper.idleMainLooper();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            play = shadowOf(browser).getNextStartedActivity();
            assertEquals(0, play.getIntExtra("PlayBackType", -1));
            // Playback time is wall-clock seconds: UTC ms plus the zone offset, over 1000; at
            // UTC+2 this adds 7200. The picker sets only hour and minute, so up to 60 s may
            // differ.
            long wall = (at.getTimeInMillis() + TimeZone.getDefault().getOffset(at.getTimeInMillis())) / 1000;
            assertTrue(Math.abs(wall - IPCamApplication.getInstance().getDvrPlaybackTime()) < 60);
        } finally {
            d.stop();
        }
    }

    @Test
    public void eventLogLayoutsUnsetTimesAndSearchWindowZone() throws Exception {
        // The default zone is saved and restored in finally, so later tests run in the real zone.
        TimeZone saved = TimeZone.getDefault();
        // A zone whose DST is not in effect now, with the same offset as the default.
        TimeZone.setDefault(zone(false));
        Device d = StandIn.start("dvr4");
        try {
            DvrController dvr = select(d, 0);
            // The same events read in two layouts, N1 and legacy.
            ArrayList<DvrEventLog> n1 = dvr.getEvent_N1(0, 0), legacy = dvr.getEvent(0, 0);
            assertTrue(n1.size() > 4);
            assertEquals(n1.size(), legacy.size());
            for (int i = 0; i < n1.size(); i++) {
                DvrEventLog a = n1.get(i), b = legacy.get(i);
                assertTrue(a.getTimeInSeconds() > 0);
                assertEquals(a.getTimeString() + a.getTypeString() + a.getChannel(), b.getTimeString() + b.getTypeString() + b.getChannel());
                // Only the N1 layout carries an event length, 30 for each event; the legacy one
                // leaves it at 0.
                assertEquals(30, (int) a.getEventTimeLength());
                assertEquals(0, (int) b.getEventTimeLength());
            }
            assertEquals(DvrEventLog.DvrEventType.MOTION, n1.get(0).getType());
            assertEquals(DvrEventLog.DvrEventType.PIRDETECTION, n1.get(2).getType());

            // a window of plain epoch seconds around one event lists that event only
            DvrEventLog event = n1.get(n1.size() - 3);
            // Event seconds are local wall time, so the offset is subtracted to get epoch seconds,
            // then 1800 more; the window runs 30 min either side. Wall 36000 at offset 3600 gives
            // start 30600 and end 34200.
            int start = event.getTimeInSeconds() - TimeZone.getDefault().getOffset(event.getTime()) / 1000 - 1800;
            LogBrowserDvr browser = Robolectric.buildActivity(LogBrowserDvr.class, new Intent()
                    .putExtra(LogBrowserDvr.LOG_START_TIME, start).putExtra(LogBrowserDvr.LOG_END_TIME, start + 3600)).setup().get();
            FloatingSectionListView list = browser.findViewById(R.id.log_dialog_list);
            assertTrue(until(() -> list.getAdapter() != null, 10000));
            DvrLogAdapter adapter = (DvrLogAdapter) list.getAdapter();
            // Two rows, as in the first test's layout: one section row and the one event.
            assertEquals(2, adapter.getCount());
            assertEquals(event.getTimeInSeconds(), adapter.getChildItem(0, 0).getTimeInSeconds());
        } finally {
            d.stop();
            TimeZone.setDefault(saved);
        }
    }
}
