package com.sysavia.tracercam.PushVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 16, event list: recent events, days and a day's events from the stand-in's push back end. */
@RunWith(RobolectricTestRunner.class)
public class PushListActivityTest {

    @Before
    public void setUp() {
        StandIn.clearPool();
    }

    /** As the push entry opens it. */
    private static ActivityController<PushListActivity> open(Parameters.DeviceType target) {
        return Robolectric.buildActivity(PushListActivity.class, new Intent(IPCamApplication.getInstance(), PushListActivity.class)
                .putExtra("FROM_PUSH", true).putExtra("EXTRA_TARGET_DEVICE", target)).setup();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recentEventsDaysAndADaysEventsThenTapOpensVideo() throws Exception {
        NodeController cam = StandIn.add(StandIn.pushHost());
        assertTrue(StandIn.until(() -> cam.getState().isOnline() && !cam.getSite().getMac().isEmpty(), 10000));
        PushListActivity list = open(Parameters.DeviceType.IPCam).get();
        ListView rows = list.findViewById(R.id.log_browser_list);
        TextView caption = list.findViewById(R.id.push_list_caption);
        assertTrue(StandIn.until(() -> rows.getAdapter().getCount() > 0, 10000));

        View newest = rows.getAdapter().getView(0, null, rows);
        assertTrue(text(newest, R.id.log_time).matches("\\d\\d:20:00"));
        assertEquals(cam.getSite().getName(), text(newest, R.id.log_node));
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.log_ch).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.log_offline).getVisibility());
        assertTrue(caption.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));

        shadowOf(rows).performItemClick(0);
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(PushVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(cam.getSite().getMac(), new JSONObject(video.getStringExtra("message")).getString("mac"));

        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(StandIn.until(() -> rows.getAdapter().getCount() > 2 && rows.getAdapter().getItem(0) instanceof String, 10000));
        String yesterday = (String) rows.getAdapter().getItem(2);
        assertEquals(yesterday, text(rows.getAdapter().getView(2, null, rows), R.id.log_content));
        shadowOf(rows).performItemClick(2);
        assertTrue(StandIn.until(() -> rows.getAdapter().getCount() == 24, 10000));
        assertEquals(yesterday, caption.getText().toString());
    }

    /** Hourly events: the recent list spans days, and a resume (back from the video) reloads all of it, not the newest day. */
    @Test
    public void resumeKeepsRecentEventsOfEveryDay() throws Exception {
        StandIn.pushHost();
        ActivityController<PushListActivity> c = open(Parameters.DeviceType.IPCam);
        ListView rows = c.get().findViewById(R.id.log_browser_list);
        assertTrue(StandIn.until(() -> rows.getAdapter().getCount() > 0, 10000));
        int recent = rows.getAdapter().getCount();
        String newest = ((JSONObject) rows.getAdapter().getItem(0)).getString("time");
        String oldest = ((JSONObject) rows.getAdapter().getItem(recent - 1)).getString("time");
        assertTrue(!newest.substring(0, 10).equals(oldest.substring(0, 10)));

        c.pause().resume();
        assertTrue(StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(recent, rows.getAdapter().getCount());
        assertEquals(oldest, ((JSONObject) rows.getAdapter().getItem(recent - 1)).getString("time"));
    }

    /** {"ok":true,"data":[]}: no rows, the no-record caption, and a later resume reloads without harm. */
    @Test
    public void noEventsShowNoRecordText() throws Exception {
        StandIn.pushHost();
        ActivityController<PushListActivity> c = open(Parameters.DeviceType.NVR);
        TextView caption = c.get().findViewById(R.id.push_list_caption);
        String none = c.get().getString(R.string.msg_no_record);
        assertTrue(StandIn.until(() -> none.equals(caption.getText().toString()), 10000));
        c.pause().resume();
        assertTrue(StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(none, caption.getText().toString());
        assertEquals(0, ((ListView) c.get().findViewById(R.id.log_browser_list)).getAdapter().getCount());
    }
}
