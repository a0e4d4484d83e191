/*
 * Tests adding and editing devices by address on the normal tab of the node edit screen, using
 * devices started through StandIn on 127.0.0.1. Each test begins with an empty pool and a fresh
 * dvr4 device and ends by stopping it, so no test sees nodes saved by another. The helpers open
 * the edit screen with the intent extras for add or edit mode and fill in name, IP and port. The
 * tests then tap Save, Test or Save as new and poll with StandIn.until until the screen finishes
 * or a given dialog text shows. They check the pool in memory, and also a new IPCamPool built from
 * the database to show what was stored. The last test calls NodeController directly to map device
 * replies to online, bad-account and offline states.
 */
package com.sysavia.tracercam.ListNodeEditView;

import static com.sysavia.tracercam.ListNodeEditView.NodeEditByP2PTabTest.dialogText;
import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Device;

/** Job 5: add or edit a device by address on the normal tab, against stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class NodeEditTest {
    /**
     * The application and its pool are shared by every test in the class; clearPool in setup and
     * teardown keeps the pool empty between tests.
     */
    private final IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();
    private final IPCamPool pool = app.getIPCamPool();
    /**
     * Replaced before each test and stopped after it.
     */
    private Device device;

    /**
     * Runs before each test; it clears leftover nodes before starting the device, so index 0 in
     * the pool is always the first node a test saves.
     */
    @Before
    public void emptyPool() throws Exception {
        StandIn.clearPool();
        device = StandIn.start("dvr4");
    }

    /**
     * Runs even when a test fails, so the device and saved nodes do not leak into the next test.
     */
    @After
    public void stopDevice() {
        device.stop();
        StandIn.clearPool();
    }

    /**
     * Builds and resumes the edit screen for the given intent.
     */
    private ListNodeEditTabLayout screen(Intent intent) {
        return Robolectric.buildActivity(ListNodeEditTabLayout.class, intent).setup().get();
    }

    /**
     * Add mode: EditMode 4 with neither a camera nor a DVR selected.
     */
    private ListNodeEditTabLayout addScreen(int mode) {
        app.setEnterMode(mode);
        app.setIPCamSelected(-1);
        app.setDvrSelected(-1);
        return screen(new Intent(app, ListNodeEditTabLayout.class).putExtra("EditMode", 4));
    }

    private static void fill(ListNodeEditTabLayout s, String name, int port) {
        ((TextView) s.findViewById(R.id.site_setting_name_edit)).setText(name);
        ((TextView) s.findViewById(R.id.site_setting_ip_edit)).setText("127.0.0.1");
        ((TextView) s.findViewById(R.id.site_setting_port_edit)).setText(String.valueOf(port));
    }

    @Test
    public void addedByAddressIsSavedOnlineListedAndKeptAfterRestart() throws Exception {
        // DVR mode before the list is built, so its Add button opens the DVR add screen.
        app.setEnterMode(IPCamApplication.MODE_DVR);
        ActivityController<ListIPCamView> list = Robolectric.buildActivity(ListIPCamView.class, new Intent(app, ListIPCamView.class)).setup();
        list.get().findViewById(R.id.list_ipcam_add_ipcam_button).performClick();
        ListNodeEditTabLayout add = screen(shadowOf(list.get()).getNextStartedActivity());
        fill(add, "Shop", device.port);  // account and password start as admin
        add.findViewById(R.id.site_setting_Save_button).performClick();
        // Saving probes the device first; the screen finishes only once it has saved, so this
        // waits up to 10 s.
        assertTrue(until(add::isFinishing, 10000));
        // Index 0, because the pool was emptied before the test.
        DvrController dvr = pool.getDvr(0);
        assertTrue(dvr.getState().isOnline());

        // Pausing and resuming the list makes it reload, so the new row appears.
        list.pause().resume();
        ListView rows = list.get().findViewById(R.id.ipcam_list_view);
        assertTrue(until(() -> rows.getChildCount() == 1, 2000));
        assertEquals("Shop", ((TextView) rows.getChildAt(0).findViewById(R.id.IPCamName)).getText().toString());

        pool.removeAll();  // a restart reads camera.db again
        // A new IPCamPool reads the stored nodes back, not the ones held in memory.
        NodeSite stored = new IPCamPool(app).getDvr(0).getSite();
        // All stored fields are joined into one string so one assertion shows every mismatch;
        // false is the camera flag, since this is a DVR.
        assertEquals("Shop 127.0.0.1 " + device.port + " admin admin false " + dvr.getSite().getMac(), stored.getName() + " " + stored.getIp() + " "
                + stored.getPort() + " " + stored.getAccount() + " " + stored.getPassword() + " " + stored.isIpcam() + " " + stored.getMac());
        // Without this, two empty MACs would also pass the comparison above.
        assertFalse(stored.getMac().isEmpty());
    }

    @Test
    public void testButtonShowsTheCameraSnapshotAndSavesNothing() throws Exception {
        // An IP camera, since the snapshot check below depends on a camera reply.
        Device cam = StandIn.start("ipcam");
        ListNodeEditTabLayout add = addScreen(IPCamApplication.MODE_IPCAM);
        fill(add, "Door", cam.port);
        add.findViewById(R.id.site_setting_test_button).performClick();
        // Test opens a TestConnectDialog once the device answers.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof TestConnectDialog, 10000));
        TestConnectDialog test = (TestConnectDialog) ShadowDialog.getLatestDialog();
        test.onWindowFocusChanged(true);  // the system focuses the shown dialog
        ImageView image = test.findViewById(R.id.snapshot_dialog_snapshot);
        // Waits for the snapshot bitmap at 320 pixels wide.
        assertTrue(until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320, 10000));  // the camera's smallest size
        // Testing saves no node and leaves the add screen open.
        assertEquals(0, (int) pool.getIpcamSize());
        assertFalse(add.isFinishing());
        cam.stop();
    }

    @Test
    public void emptyFieldUnreachableDeviceAndCameraInDvrModeGetTheirWarnings() throws Exception {
        ListNodeEditTabLayout add = addScreen(IPCamApplication.MODE_DVR);
        // An empty name must be refused before any connection.
        fill(add, "", device.port);
        add.findViewById(R.id.site_setting_Save_button).performClick();
        assertTrue(until(() -> dialogText().equals(app.getString(R.string.error_info_incomplete)), 5000));

        // Starting a device and stopping it at once gives a port on which nothing answers.
        Device gone = StandIn.start("dvr4");
        gone.stop();
        fill(add, "Gone", gone.port);
        add.findViewById(R.id.site_setting_Save_button).performClick();
        assertTrue(until(() -> dialogText().equals(app.getString(R.string.warning_node_offline)), 10000));
        // The unreachable device is not saved.
        assertEquals(0, (int) pool.getDvrSize());

        // A camera saved in DVR mode gets the not-a-DVR warning.
        Device cam = StandIn.start("ipcam");
        fill(add, "Cam", cam.port);
        add.findViewById(R.id.site_setting_Save_button).performClick();
        assertTrue(until(() -> dialogText().equals(app.getString(R.string.warning_not_dvr)), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button saves it after all, as an IP camera: the DVR list stays empty and the
        // camera list gets it.
        assertTrue(until(add::isFinishing, 10000));
        assertEquals(0, (int) pool.getDvrSize());
        assertEquals("Cam", pool.getIPCam(0).getSite().getName());
        cam.stop();
    }

    @Test
    public void saveUpdatesTheEditedDeviceAndSaveAsNewAddsOnlyAnotherAddress() throws Exception {
        Device other = StandIn.start("dvr4");
        // The stored device's id is kept to prove that Save updates this node rather than adding a
        // copy.
        Integer id = StandIn.add(device).getSite().getId();
        app.setEnterMode(IPCamApplication.MODE_DVR);
        app.setDvrSelected(0);
        // EditMode 1 with IsFromEdit and position 0 opens the stored DVR at index 0 for editing.
        Intent edit = new Intent(app, ListNodeEditTabLayout.class).putExtra("EditMode", 1)
                .putExtra("IsFromEdit", true).putExtra("selectEditPosition", 0);
        ListNodeEditTabLayout screen = screen(edit);
        // The edit screen starts filled with the stored port.
        assertEquals(String.valueOf(device.port), ((TextView) screen.findViewById(R.id.site_setting_port_edit)).getText().toString());
        ((TextView) screen.findViewById(R.id.site_setting_name_edit)).setText("Renamed");
        screen.findViewById(R.id.site_setting_Save_button).performClick();
        assertTrue(until(screen::isFinishing, 10000));
        assertEquals(1, (int) pool.getDvrSize());
        // Same id and one DVR: the rename was done in place.
        assertEquals("Renamed " + id, pool.getDvr(0).getSite().getName() + " " + pool.getDvr(0).getSite().getId());

        // The same intent reopens the now renamed node.
        ListNodeEditTabLayout again = screen(edit);
        // Save as new with the address unchanged is refused as a duplicate.
        again.findViewById(R.id.site_setting_save_as_new_button).performClick();
        assertTrue(until(() -> dialogText().equals(app.getString(R.string.warning_has_same_node)), 10000));
        // Another device's port makes it a different address, so Save as new adds it.
        fill(again, "Second", other.port);
        again.findViewById(R.id.site_setting_save_as_new_button).performClick();
        assertTrue(until(again::isFinishing, 10000));
        pool.removeAll();
        IPCamPool stored = new IPCamPool(app);
        // Read back from the database, both nodes are stored in order.
        assertEquals("Renamed Second", stored.getDvr(0).getSite().getName() + " " + stored.getDvr(1).getSite().getName());
        other.stop();
    }

    @Test
    public void saveAsNewOfAnUnchangedCameraWarnsInIpcamModeToo() throws Exception {
        Device cam = StandIn.start("ipcam");
        StandIn.add(cam);
        app.setEnterMode(IPCamApplication.MODE_IPCAM);
        app.setIPCamSelected(0);
        ListNodeEditTabLayout edit = screen(new Intent(app, ListNodeEditTabLayout.class).putExtra("EditMode", 1)
                .putExtra("IsFromEdit", true).putExtra("selectEditPosition", 0));
        edit.findViewById(R.id.site_setting_save_as_new_button).performClick();
        // Also stops on the screen finishing, so a wrongly saved copy fails fast on the checks
        // below instead of waiting out the timeout.
        assertTrue(until(() -> dialogText().equals(app.getString(R.string.warning_has_same_node)) || edit.isFinishing(), 10000));
        assertEquals(1, (int) pool.getIpcamSize());
        assertEquals(app.getString(R.string.warning_has_same_node), dialogText());
        cam.stop();
    }

    @Test
    public void probeReplyGivesOnlineBadAccountOrOffline() throws Exception {
        NodeController ok = new NodeController(new NodeSite("a", "127.0.0.1", String.valueOf(device.port), "admin", "admin", false, false));
        // connect returns null when the probe succeeds, and the state becomes online.
        assertNull(ok.connect());
        assertTrue(ok.getState().isOnline());

        NodeController bad = new NodeController(new NodeSite("b", "127.0.0.1", String.valueOf(device.port), "admin", "wrong", false, false));
        // Same device and account, wrong password: the state becomes bad account.
        bad.connect();
        assertTrue(bad.getState().isBadAccount());
        // The existing comment gives the reason for this value; connectMac here returns the
        // refused reply.
        assertEquals("MacAuthBad", bad.connectMac());  // the refused reply before it left the connection free

        // Once the device is stopped, the same controller reports offline on its next connect.
        device.stop();
        ok.connect();
        assertTrue(ok.getState().isOffline());
    }
}
