/*
 * Tests SingleDvrView on a four-channel DVR: channel switching, the PTZ service intent, snapshots
 * through DvrSnapshotDialog, and that quick channel restarts leave one stream. open starts and
 * adds the device, selects it and channel 0 in the application, then builds the activity. Frames
 * are checked by looking up the live view's current bitmap in a map handed to StandIn.watch, keyed
 * by bitmap with the channel as value. A TemporaryFolder rule gives the snapshot a directory that
 * JUnit deletes after each test.
 */
package com.sysavia.tracercam.SingleDvrView;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.device.Device;

/** Job 21: SingleDvrView, started by Intent, and its snapshot dialog. */
@RunWith(RobolectricTestRunner.class)
public class SingleDvrViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Device device;
    private DvrController dvr;

    @After
    public void tearDown() {
        // device stays null if open failed before starting it.
        if (device != null) device.stop();
    }

    /** Stores a stand-in dvr4 and opens SingleDvrView on its first channel, as a list row tap does. */
    private SingleDvrView open() throws Exception {
        device = StandIn.start("dvr4");
        dvr = (DvrController) StandIn.add(device);
        IPCamApplication app = IPCamApplication.getInstance();
        // Size minus one selects the last DVR in the pool, the one just added.
        app.setDvrSelected(app.getIPCamPool().getDvrSize() - 1);
        app.setChannelSelected(0);
        return Robolectric.buildActivity(SingleDvrView.class, new Intent(app, SingleDvrView.class)).setup().get();
    }

    @Test
    public void switchesChannelsSendsPtzAndSavesASnapshot() throws Exception {
        SingleDvrView view = open();
        TextView label = view.findViewById(R.id.ipcam_single_label);
        // The label is the site name plus the channel counted from one, so channel 0 reads Channel
        // 1.
        assertEquals(dvr.getSite().getName() + " Channel 1", label.getText().toString());
        NodeLiveView live = view.findViewById(R.id.ipcam_single_image);
        Map<Bitmap, Integer> frames = new ConcurrentHashMap<>();
        StandIn.watch(frames);
        // Passes only once a frame is shown and recorded under channel 0.
        assertTrue(until(() -> live.getImage() != null && Integer.valueOf(0).equals(frames.get(live.getImage())), 10000));

        // Row 2 of the channel dialog is channel index 2, shown as Channel 3 and page 3/4.
        view.findViewById(R.id.btn_channel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(dvr.getSite().getName() + " Channel 3", label.getText().toString());
        // watch runs again after the switch, before waiting for a channel 2 frame.
        StandIn.watch(frames);
        assertTrue(until(() -> Integer.valueOf(2).equals(frames.get(live.getImage())), 10000));
        assertEquals("3/4", ((TextView) view.findViewById(R.id.ipcam_single_page)).getText().toString());

        view.findViewById(R.id.btn_ptz).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ipcam_ptz_area).getVisibility());
        // Started services are cleared so the next one read is the zoom intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        view.findViewById(R.id.ipcam_ptz_zoom_in).performClick();
        Intent ptz = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IPCamService.class.getName(), ptz.getComponent().getClassName());
        assertEquals(IPCamService.COMMAND_DVR_PTZ, ptz.getIntExtra("Command", 0));
        // Zoom-in must send PTZ command 4 for channel index 2, the channel on screen.
        assertEquals(4, ptz.getIntExtra("DvrPTZCommand", -1));
        assertEquals(2, ptz.getIntExtra("DvrChannel", -1));
        view.findViewById(R.id.btn_channel).performClick();  // another channel leaves PTZ mode
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Leaving PTZ hides the PTZ area and shows the page number again.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ipcam_ptz_area).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ipcam_single_page).getVisibility());

        // With a null bitmap, save must show the error toast and leave the dialog open.
        DvrSnapshotDialog noFrame = new DvrSnapshotDialog(view, dvr, 2, null, false);   // as TakeSnapshot opens it
        noFrame.show();
        noFrame.findViewById(R.id.snapshot_dialog_save).performClick();
        assertEquals(view.getString(R.string.snapshot_save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(noFrame.isShowing());
        noFrame.dismiss();

        DvrSnapshotDialog snapshot = new DvrSnapshotDialog(view, dvr, 2,
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), false);
        snapshot.show();
        ((TextView) snapshot.findViewById(R.id.snapshot_dialog_path)).setText(folder.getRoot().getPath());
        String name = ((TextView) snapshot.findViewById(R.id.snapshot_dialog_filename)).getText().toString();
        // The name ends with the site name and CH3, channel index 2 plus one; the part before the
        // first checked underscore is not checked.
        assertTrue(name, name.endsWith("_" + dvr.getSite().getName() + "_CH3_snapshot.jpg"));
        snapshot.findViewById(R.id.snapshot_dialog_save).performClick();
        // Runs queued main-thread work before the file and the dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // File.length is 0 for a missing file, so this needs the file to exist and hold data.
        assertTrue(new File(folder.getRoot(), name).length() > 0);
        assertFalse(snapshot.isShowing());
    }

    /** Channels picked in quick succession leave one stream, that of the last channel. */
    @Test
    public void quickChannelSwitchesLeaveOneStreamOfTheLastChannel() throws Exception {
        SingleDvrView view = open();
        NodeLiveView live = view.findViewById(R.id.ipcam_single_image);
        // Four setDvr and start calls in a row, channels 0 to 3, with no wait between them.
        for (int ch = 0; ch < 4; ch++) {   // as startDvrDisplay does on each pick
            live.setDvr(dvr, ch, false);
            live.start();
        }
        Map<Bitmap, Integer> frames = new ConcurrentHashMap<>();
        StandIn.watch(frames);
        // The frame shown must be from channel 3, the last pick.
        assertTrue(until(() -> live.getImage() != null && Integer.valueOf(3).equals(frames.get(live.getImage())), 10000));
        Field field = Device.class.getDeclaredField("sessions");
        field.setAccessible(true);
        // Reads the Device's private sessions map by reflection; its size, read while holding the
        // device's monitor, must settle at one.
        Map<?, ?> sessions = (Map<?, ?>) field.get(device);
        assertTrue(until(() -> { synchronized (device) { return sessions.size() == 1; } }, 5000));
    }
}
