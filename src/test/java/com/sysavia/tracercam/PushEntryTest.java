package com.sysavia.tracercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.PushVideo.PushListActivity;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import standin.device.Device;

/** Job 2: the main menu started by a push notification (LiveView, Playback, Message), and the push time rule. */
@RunWith(RobolectricTestRunner.class)
public class PushEntryTest {
    private Device device;

    @Before
    public void setUp() {
        StandIn.clearPool();
    }

    @After
    public void tearDown() {
        if (device != null) device.stop();
    }

    /** Starts the main menu with the extras a notification tap sends; returns the screen it starts, if any. */
    private static Intent push(Parameters.PushModeType mode, Parameters.DeviceType target, String mac, String message) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), iProSecuMainMenu.class).putExtra("FROM_PUSH", true)
                .putExtra("PUSH_MODE_TYPE", mode).putExtra("EXTRA_TARGET_DEVICE", target)
                .putExtra("PUSH_EVENT_TYPE", Parameters.PushEventType.Motion).putExtra("PUSH_NODE_MAC", mac).putExtra("message", message);
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class, tap).setup().get();
        Intent next;
        do next = shadowOf(menu).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        return next;
    }

    private NodeController onlineDvr() throws Exception {
        device = StandIn.start("dvr4");
        NodeController dvr = StandIn.add(device);
        assertTrue(StandIn.until(() -> dvr.getState().isOnline() && !dvr.getSite().getMac().isEmpty(), 10000));
        return dvr;
    }

    @Test
    public void liveViewOpensSingleViewOfThePushedDvr() throws Exception {
        NodeController dvr = onlineDvr();
        Intent live = push(Parameters.PushModeType.LiveView, Parameters.DeviceType.NVR, dvr.getSite().getMac(), null);
        assertEquals(SingleIPCamView.class.getName(), live.getComponent().getClassName());

        ActivityController<SingleIPCamView> c = Robolectric.buildActivity(SingleIPCamView.class, live).setup();
        IPCamApplication app = IPCamApplication.getInstance();
        assertFalse(app.inIPCamMode());
        assertEquals(app.getIPCamPool().getDvrSize() - 1, (int) app.getDvrSelected());
        assertEquals(0, (int) app.getChannelSelected());
        c.pause().stop().destroy();
    }

    @Test
    public void playbackOpensCameraEventListOrDvrPlaybackAtEventTime() throws Exception {
        Intent list = push(Parameters.PushModeType.Playback, Parameters.DeviceType.IPCam, null, null);
        assertEquals(PushListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("FROM_PUSH", false));

        NodeController dvr = onlineDvr();
        String event = "{\"push\":\"ev_20240115080000\",\"mac\":\"" + dvr.getSite().getMac() + "\",\"ch\":1}";
        Intent playback = push(Parameters.PushModeType.Playback, Parameters.DeviceType.NVR, null, event);
        assertEquals(DvrPlaybackView.class.getName(), playback.getComponent().getClassName());
        assertEquals(1, playback.getIntExtra("PlayBackType", 0));
        ActivityController<DvrPlaybackView> c = Robolectric.buildActivity(DvrPlaybackView.class, playback).setup();
        assertEquals(1705305600, (int) IPCamApplication.getInstance().getDvrPlaybackTime());
        c.pause().stop().destroy();
    }

    @Test
    public void messageShowsEventNameAndTime() {
        assertEquals(null, push(Parameters.PushModeType.Message, Parameters.DeviceType.IPCam, null,
                "{\"name\":\"Garage\",\"time\":\"2024-01-15 08:00:00\"}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Motion from Garage\nTrigger Time:2024-01-15 08:00:00",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** The push time is the device's wall clock; it is kept as that wall clock read as UTC, DST or not. */
    @Test
    public void pushTimeKeepsItsWallClockInWinterAndSummer() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            IPCamApplication app = IPCamApplication.getInstance();
            app.setDvrPlaybackTime_pushvideo("20240115080000");
            assertEquals(1705305600, (int) app.getDvrPlaybackTime());
            app.setDvrPlaybackTime_pushvideo("20240715080000");
            assertEquals(1721030400, (int) app.getDvrPlaybackTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
