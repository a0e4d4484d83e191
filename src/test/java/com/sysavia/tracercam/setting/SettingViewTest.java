/*
 * Tests the settings screen: the two interval spinners and the export and import of the device
 * list. devices() renders the pool, IP cameras first and then DVRs, as pipe-joined fields. That
 * lets a whole device list be compared before and after an operation, order included. The pool's
 * lists are static, so the tests that check the pool clear it first through StandIn.clearPool.
 */
package com.sysavia.tracercam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import standin.device.Device;

/** Job 18: the two intervals, export of the device list and its import. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {

    private static SettingView open() {
        SettingView v = Robolectric.buildActivity(SettingView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /**
     * Each entry reads name|ip|port|account|password|isIPCam|mac|splitMode; the isIPCam flag comes
     * from membership in the pool's IP camera list.
     */
    private static List<String> devices() {
        IPCamPool pool = IPCamApplication.getInstance().getIPCamPool();
        List<NodeController> nodes = new ArrayList<NodeController>(pool.getIPCamList());
        nodes.addAll(pool.getDvrList());
        List<String> out = new ArrayList<String>();
        for (NodeController n : nodes) {
            NodeSite s = n.getSite();
            out.add(s.getName() + "|" + s.getIp() + "|" + s.getPort() + "|" + s.getAccount() + "|" + s.getPassword()
                    + "|" + pool.getIPCamList().contains(n) + "|" + s.getMac() + "|" + s.getSplitMode());
        }
        return out;
    }

    /** Opens the import dialog and returns its file list. */
    private static ListView importDialog(SettingView v) {
        v.findViewById(R.id.buttonImport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void intervalsAreSavedWhereTheViewersReadThem() {
        SettingView v = open();
        ((Spinner) v.findViewById(R.id.interval)).setSelection(2);
        ((Spinner) v.findViewById(R.id.playback_schedule_snapshot)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0);
        // Selecting position 2 of the interval spinner must store 20000 ms under INTERVAL, and
        // position 3 of the schedule spinner 5000 ms under INTERVAL_SCHEDULE, both in the
        // "SETTING" preferences.
        assertEquals(20000L, p.getLong("INTERVAL", 0));
        assertEquals(5000L, p.getLong("INTERVAL_SCHEDULE", 0));
        // Reopening the screen must map the stored milliseconds back to the same spinner
        // positions.
        v = open();
        assertEquals(2, ((Spinner) v.findViewById(R.id.interval)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) v.findViewById(R.id.playback_schedule_snapshot)).getSelectedItemPosition());
    }

    @Test
    public void exportThenImportGivesTheSameDevices() throws Exception {
        Device cam = StandIn.start("ipcam"), dvr = StandIn.start("dvr4");
        try {
            StandIn.clearPool();
            StandIn.add(cam);
            StandIn.add(dvr);
            List<String> before = devices();
            SettingView v = open();
            v.findViewById(R.id.buttonExport).performClick();
            // Export writes IPmotion/IPMotionDeviceList.xml under external storage.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "IPmotion/IPMotionDeviceList.xml").isFile());
            // The exported file is the only one offered, so item 0 imports it, and the pool must
            // equal the list captured before export, order included.
            shadowOf(importDialog(v)).performItemClick(0);
            assertEquals(before, devices());
        } finally {
            cam.stop();
            dvr.stop();
        }
    }

    @Test
    public void importTakesEmptyElementsAndListsNewFilesOnce() throws Exception {
        StandIn.clearPool();
        SettingView v = open();
        // The import dialog starts with no files because each test starts with empty external
        // storage.
        assertEquals(0, importDialog(v).getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Each device uses empty elements for Account, Password, Mac and NvrChResolution; %s is
        // replaced by the device name.
        String dev = "<Device><ID>1</ID><Name>%s</Name><IP>127.0.0.1</IP><Port>1</Port><Account/><Password/>"
                + "<IPCam>0</IPCam><Push>0</Push><Mac/><HighQuality>0</HighQuality><VideoServer>0</VideoServer>"
                + "<VideoServerCh>0</VideoServerCh><SplitMode>4</SplitMode><NvrChResolution/></Device>";
        FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "IPmotion/old.xml"));
        w.write("<List>" + String.format(dev, "Gate") + String.format(dev, "Yard") + "</List>");
        w.close();
        ListView files = importDialog(v);
        // Reopening the dialog must list the newly written file exactly once.
        assertEquals(1, files.getCount());
        shadowOf(files).performItemClick(0);
        List<String> expected = new ArrayList<String>();
        // The empty elements become empty strings (not "null"), IPCam 0 becomes a DVR (false), and
        // SplitMode 4 is kept.
        expected.add("Gate|127.0.0.1|1|||false||4");
        expected.add("Yard|127.0.0.1|1|||false||4");
        assertEquals(expected, devices());
    }
}
