/*
 * Exercises ListIPCamView in DVR and camera mode against devices started through StandIn. It
 * checks row names, status texts and snapshots, which screen each tap opens, sorting, reload, edit
 * mode, delete and a P2P reconnect. Most checks poll with until, because status and list changes
 * arrive from background work. A row reads as empty text while its view is not laid out, so a poll
 * keeps going instead of throwing. Service work queued by taps runs only when runServices is
 * called, so each test calls it after the tap that needs it.
 */
package com.sysavia.tracercam.ListIPCamView;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.QuadDvrView.QuadDvrView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.StandIn;
import com.sysavia.tracercam.iProSecuMainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.device.Device;

/** Jobs 4 and 7: the device list against stand-in devices, and the background commands its taps send (job 3). */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * The application and its pool are shared by every test in the run, while the device field
     * belongs to one test instance.
     */
    private final IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();
    private final IPCamPool pool = app.getIPCamPool();
    private Device device;

    /**
     * Runs before and after each test. JUnit makes a new instance per test, so device is still
     * null in the before run, and only the after run stops a started device.
     */
    @Before
    @After
    public void emptyPool() {
        StandIn.clearPool();
        if (device != null) device.stop();
    }

    private ListIPCamView open(int mode) {
        // Sets the enter mode on the application before the activity is built. The tests pair
        // MODE_DVR with DVR entries and MODE_IPCAM with camera entries.
        app.setEnterMode(mode);
        return Robolectric.buildActivity(ListIPCamView.class, new Intent(app, ListIPCamView.class)).setup().get();
    }

    private static ListView rows(ListIPCamView list) {
        return list.findViewById(R.id.ipcam_list_view);
    }

    private static String text(ListIPCamView list, int row, int id) {
        View v = rows(list).getChildAt(row);
        // A row that is not laid out has no child view, so the empty string lets until keep
        // polling.
        return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
    }

    private String names(ListIPCamView list) {
        // Joins the adapter's site names in row order; for example, sites a, c and b give "acb".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows(list).getAdapter().getCount(); i++)
            b.append(((NodeController) rows(list).getAdapter().getItem(i)).getSite().getName());
        return b.toString();
    }

    private void tap(ListIPCamView list, int row) {
        // Passes the row's view, its position, and the same number as its id.
        rows(list).performItemClick(rows(list).getChildAt(row), row, row);
    }

    private static void pick(int item) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Goes through the main menu with RECORD_AUDIO granted, so the list is opened by the menu's
     * own intent. Two entries share one dvr4 device, and the second is marked offline.
     */
    @Test
    public void dvrListFromMainMenuShowsStatesOpensOnlineAndReconnectsOffline() throws Exception {
        device = StandIn.start("dvr4");
        DvrController online = (DvrController) StandIn.add(device);
        StandIn.add(device).getState().setOffline();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
        menu.findViewById(R.id.button_enter_dvrnvr).performClick();
        ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        String on = app.getString(R.string.ipcam_status_online);
        // Row 1 must show offline within 2000 ms, and row 0 must show the online DVR's name and
        // the online status.
        assertTrue(until(() -> text(list, 1, R.id.IPCamStatus).equals(app.getString(R.string.ipcam_status_offline)), 2000));
        assertEquals(online.getSite().getName(), text(list, 0, R.id.IPCamName));
        assertEquals(on, text(list, 0, R.id.IPCamStatus));

        tap(list, 0);
        assertEquals(QuadDvrView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Tapping the offline row first switches it to the loading text; only after runServices
        // does it turn online, within 5000 ms.
        tap(list, 1);
        assertTrue(until(() -> text(list, 1, R.id.IPCamStatus).equals(app.getString(R.string.ipcam_status_loading)), 2000));
        StandIn.runServices();  // 0x3004 reconnects the DVR
        assertTrue(until(() -> text(list, 1, R.id.IPCamStatus).equals(on), 5000));
    }

    /**
     * With one camera, the list must bring it online and then show the very Bitmap the controller
     * holds as its snapshot, compared by identity.
     */
    @Test
    public void cameraListLoadsSnapshotOpensLiveViewAndRefreshesOffline() throws Exception {
        device = StandIn.start("ipcam");
        IPCamController cam = (IPCamController) StandIn.add(device);
        ListIPCamView list = open(IPCamApplication.MODE_IPCAM);  // reconnects every camera, 0x3006 for snapshots
        assertTrue(until(() -> cam.getState().isOnline(), 5000));
        StandIn.runServices();
        assertTrue(until(() -> cam.getSnapshot() != null
                && ((BitmapDrawable) ((ImageView) rows(list).getChildAt(0).findViewById(R.id.IPCamImageView)).getDrawable()).getBitmap() == cam.getSnapshot(), 5000));
        tap(list, 0);
        assertEquals(SingleIPCamView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With the camera offline and its snapshot dropped, a tap followed by runServices must end
        // with the camera online, a new snapshot, and the online status text.
        cam.getState().setOffline();
        cam.setSnapshot((android.graphics.Bitmap) null);
        tap(list, 0);
        StandIn.runServices();  // 0x3007 connects again and takes a new snapshot
        assertTrue(until(() -> cam.getState().isOnline() && cam.getSnapshot() != null
                && text(list, 0, R.id.IPCamStatus).equals(app.getString(R.string.ipcam_status_online)), 5000));
    }

    @Test
    public void tabsSortDialogAndSortButtonOrderByIpNameAndStatus() throws Exception {
        String[][] sites = {{"b", "127.0.0.10"}, {"c", "127.0.0.9"}, {"a", "127.0.0.2"}};
        for (String[] s : sites) pool.addDvr(new NodeSite(s[0], s[1], "80", "admin", "admin", false, false));
        pool.getDvr(0).getState().setOffline();
        pool.getDvr(1).getState().setOnline();
        pool.getDvr(2).getState().setBadAccount();
        ListIPCamView list = open(IPCamApplication.MODE_DVR);

        list.findViewById(R.id.list_sort_by_ip).performClick();
        // IP order compares the addresses as numbers: .2, .9, .10 gives "acb", where text order
        // would put .10 first.
        assertTrue(until(() -> names(list).equals("acb"), 3000));
        shadowOf(list).clickMenuItem(R.id.menu_sort);
        pick(1);
        // Item 1 of the sort dialog orders by name, giving "abc".
        assertTrue(until(() -> names(list).equals("abc"), 3000));
        list.findViewById(R.id.list_ipcam_sort_ipcam_button).performClick();
        pick(2);
        // Item 2 of the sort button's dialog orders by status: c online, a bad account, b offline,
        // giving "cab".
        assertTrue(until(() -> names(list).equals("cab"), 3000));
    }

    /**
     * Reloads with an offline DVR and a camera on the device's port. The DVR must come back online
     * within 10000 ms and stay the same controller object at index 0.
     */
    @Test
    public void reloadReconnectsEveryDeviceAndKeepsTheList() throws Exception {
        device = StandIn.start("dvr4");
        DvrController dvr = (DvrController) StandIn.add(device);
        pool.addIPCam(new NodeSite("cam", "127.0.0.1", String.valueOf(device.port), "admin", "admin", true, false));
        dvr.getState().setOffline();
        ListIPCamView list = open(IPCamApplication.MODE_DVR);
        shadowOf(list).clickMenuItem(R.id.menu_reload_list);
        assertTrue(until(() -> text(list, 0, R.id.IPCamStatus).equals(app.getString(R.string.ipcam_status_online)), 10000));
        assertSame(dvr, pool.getDvr(0));  // the lists the adapter shows were not rebuilt under it
    }

    @Test
    public void editModeRowButtonsContextMenuAndLeavingToTheMainMenu() throws Exception {
        // camera mode: one row per address, rows [A, B] over the pool [A, A2, B, B2]
        for (String[] s : new String[][]{{"A", "1"}, {"A2", "1"}, {"B", "2"}, {"B2", "2"}})
            pool.addIPCam(new NodeSite(s[0], "127.0.0.1", s[1], "admin", "admin", true, false));
        ListIPCamView list = open(IPCamApplication.MODE_IPCAM);
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        assertTrue(until(() -> rows(list).getChildAt(1).findViewById(R.id.IPCamEdit).getVisibility() == View.VISIBLE, 2000));
        // Edit mode hides the tab buttons.
        assertEquals(View.GONE, list.findViewById(R.id.list_tab_button).getVisibility());
        rows(list).getChildAt(1).findViewById(R.id.IPCamEdit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ListNodeEditTabLayout.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("EditMode", 0));
        // The edit intent carries EditMode 1 and B's pool index 2, not its row index 1, and the
        // application's selected camera is set to 2 as well.
        assertEquals(2, edit.getIntExtra("selectEditPosition", -1));
        assertEquals(2, (int) app.getIPCamSelected());

        // Long-pressing row 1 opens a dialog titled with that row's site name, and its item 0
        // edits the same pool index 2.
        rows(list).getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("B", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("selectEditPosition", -1));

        // Back during edit mode only leaves edit mode: the tabs return and no screen starts.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_tab_button).getVisibility());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        // Home must start the main menu by intent.
        shadowOf(list).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(iProSecuMainMenu.class.getName(), back.getComponent().getClassName());
        // the menu comes back to the top instead of being recreated, whose onDestroy ends the app
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, iProSecuMainMenu.class), 0);
        // Reads LAUNCH_SINGLE_TOP from the manifest, so the running main menu is reused.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
    }

    /**
     * Uses one dvr4 device entry plus an entry named Kept at another address; deleting row 0 takes
     * the dialog's positive button.
     */
    @Test
    public void deleteConfirmedTurnsPushOffAndRemovesRowAndDatabaseRow() throws Exception {
        device = StandIn.start("dvr4");
        StandIn.add(device);
        pool.addDvr(new NodeSite("Kept", "127.0.0.2", "80", "admin", "admin", false, false));
        ListIPCamView list = open(IPCamApplication.MODE_DVR);
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        assertTrue(until(() -> rows(list).getChildAt(0).findViewById(R.id.IPCamDelete).getVisibility() == View.VISIBLE, 2000));
        rows(list).getChildAt(0).findViewById(R.id.IPCamDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> rows(list).getAdapter().getCount() == 1 && text(list, 0, R.id.IPCamName).equals("Kept"), 5000));
        // device.push must read 0 after the delete.
        assertEquals(0, device.push);

        pool.removeAll();  // a restart reads camera.db again
        IPCamPool restarted = new IPCamPool(app);
        // A fresh pool must hold only the kept DVR.
        assertEquals(1, (int) restarted.getDvrSize());
        assertEquals("Kept", restarted.getDvr(0).getSite().getName());
    }

    @Test
    public void offlineP2pDvrComesBackWhenTapped() throws Exception {
        device = StandIn.startReachable("dvr4", "uid=P2PBACK");
        // The site gives "-1" as its port and P2PBACK as its uid, and its sid is set to the
        // device's port.
        NodeSite site = new NodeSite("Tunnel", "127.0.0.1", "-1", "admin", "admin", false, false, "P2PBACK");
        site.setSid(device.port);
        pool.addDvr(site);
        pool.getDvr(0).getState().setOffline();
        ListIPCamView list = open(IPCamApplication.MODE_DVR);
        tap(list, 0);
        StandIn.runServices();  // 0x3004 starts the tunnel again and waits for its port
        // Runs up to 100 rounds, each advancing the main looper clock by 100 ms and sleeping 100
        // ms of real time, about 10 s at most.
        for (int i = 0; i < 100 && !pool.getDvr(0).getState().isOnline(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the tunnel connects on the clock
            Thread.sleep(100);
        }
        assertTrue(pool.getDvr(0).getState().isOnline());
        // Stops the P2P service for this site so it does not outlive the test.
        app.mOrewebP2P.stopService(site);
    }
}
