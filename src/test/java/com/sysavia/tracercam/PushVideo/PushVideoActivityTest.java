package com.sysavia.tracercam.PushVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SnapshotDialog;
import com.sysavia.tracercam.StandIn;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.device.Device;

/** Job 16, event video: a camera's event downloaded and played with the FFmpeg stand-in; a DVR's event handed to playback. */
@RunWith(RobolectricTestRunner.class)
public class PushVideoActivityTest {
    private Device device;
    private ActivityController<PushVideoActivity> controller;
    private Dialog before;

    @Before
    public void setUp() {
        StandIn.clearPool();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.stop();
    }

    private NodeController online(String kind) throws Exception {
        device = StandIn.start(kind);
        NodeController node = StandIn.add(device);
        assertTrue(StandIn.until(() -> node.getState().isOnline() && !node.getSite().getMac().isEmpty(), 10000));
        return node;
    }

    /** Opens the screen with an event row as the event list sends it. */
    private PushVideoActivity open(String time, NodeController node, String ch) throws Exception {
        String row = new JSONObject().put("time", time).put("mac", node.getSite().getMac()).put("ch", ch)
                .put("push", "ev_20240115080000").toString();
        if (controller != null) controller.pause().stop().destroy();
        before = ShadowDialog.getLatestDialog();
        controller = Robolectric.buildActivity(PushVideoActivity.class,
                new Intent(IPCamApplication.getInstance(), PushVideoActivity.class).putExtra("message", row)).setup();
        return controller.get();
    }

    /** The message of the first dialog after the loading one. */
    private String warning() throws Exception {
        assertTrue(StandIn.until(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cameraEventIsDownloadedPlayedAndSnapshotted() throws Exception {
        NodeController cam = online("ipcam");
        PushVideoActivity video = open("2024-01-15 08:00:00", cam, "-1");
        ImageView picture = (ImageView) ((ViewGroup) video.findViewById(R.id.ipcam_single_playback_image)).getChildAt(0);
        TextView position = video.findViewById(R.id.video_progress), duration = video.findViewById(R.id.video_duration);
        assertTrue(StandIn.until(() -> picture.getDrawable() != null && "00:05".equals(duration.getText().toString())
                && position.getText().toString().matches("00:0[1-5]"), 20000));
        assertEquals(cam.getSite().getName(), ((TextView) video.findViewById(R.id.push_video_label)).getText().toString());
        assertTrue(new File(video.getCacheDir(), "test.avi").length() > 0);

        View play = video.findViewById(R.id.player_play_pause_button);
        play.performClick();
        StandIn.until(() -> false, 300);
        String paused = position.getText().toString();
        Drawable shown = picture.getDrawable();
        StandIn.until(() -> false, 1000);
        assertEquals(paused, position.getText().toString());
        assertSame(shown, picture.getDrawable());
        play.performClick();
        assertTrue(StandIn.until(() -> !paused.equals(position.getText().toString()) && picture.getDrawable() != shown, 5000));
        SeekBar seek = video.findViewById(R.id.log_browser_seek);
        seek.setProgress(0);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(StandIn.until(() -> "00:00".equals(position.getText().toString()), 5000));

        video.findViewById(R.id.playback_snapshot).performClick();
        assertTrue(StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof SnapshotDialog, 5000));
    }

    @Test
    public void dvrEventOpensPlaybackAtItsTimeAndBadEventsEndInWarnings() throws Exception {
        NodeController dvr = online("dvr4");
        IPCamApplication app = IPCamApplication.getInstance();
        PushVideoActivity video = open("2024-01-15 08:00:00", dvr, "2");
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(DvrPlaybackView.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("PlayBackType", 0));
        assertEquals(2, (int) app.getChannelSelected());
        assertEquals(app.getIPCamPool().getDvrSize() - 1, (int) app.getDvrSelected());
        assertEquals(1705305600, (int) app.getDvrPlaybackTime());
        assertTrue(video.isFinishing());

        open("15.01.2024 8:00", dvr, "2");
        assertEquals(app.getString(R.string.alert_dialog_no_video), warning());
        open("2024-01-15 08:00:00", dvr, "two");
        assertEquals("Channel number is error!", warning());

        Device dvrDevice = device;
        NodeController cam = online("ipcam");
        dvrDevice.stop();
        device.stop();
        open("2024-01-15 08:00:00", cam, "-1");
        assertEquals(app.getString(R.string.alert_dialog_no_video), warning());
        // a tap outside closes the warning: the screen stays with no player, and play and replay do nothing
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());
        ShadowDialog.getLatestDialog().cancel();
        controller.get().findViewById(R.id.player_play_pause_button).performClick();
        controller.get().findViewById(R.id.player_replay_button).performClick();
        assertFalse(controller.get().isFinishing());
    }
}
