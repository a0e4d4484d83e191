/*
 * Drives the AP-mode add flow under Robolectric, from the add screen's third tab through login to
 * the Wi-Fi settings screen, and checks the camera that results. The wifiScreen helper seeds the
 * phone's scan results, opens the settings screen from a given intent, types the Wi-Fi key and
 * submits it. waitFor and dialogText come from NodeEditByP2PTabTest and poll the main looper until
 * the asynchronous result or dialog appears. The success test captures System.out to see the
 * request the device served. The failure test checks that a wrong account stops with an error and
 * leaves the camera count as it was.
 */
package com.sysavia.tracercam.ListNodeEditView;

import static com.sysavia.tracercam.ListNodeEditView.NodeEditByP2PTabTest.dialogText;
import static com.sysavia.tracercam.ListNodeEditView.NodeEditByP2PTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import standin.device.Device;

/** Job: AP-mode Wi-Fi setup, from the add screen's AP tab through login and Wi-Fi settings to a new camera. */
@RunWith(RobolectricTestRunner.class)
public class APmodeSettingWifiTest {
    /**
     * The Robolectric application, cast so the tests can set the enter mode and selection and read
     * the camera pool.
     */
    private final IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();

    /** The Wi-Fi screen as the login screen opens it, with one network in the phone's scan results. */
    private APmodeSettingWifi wifiScreen(Intent fromLogin, String wifiPassword) {
        // Exactly one network, HomeNet, is in the scan list, so the request the first test expects
        // carries ssid=HomeNet.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
        // setup() runs create, start and resume, and idling the main looper then drains work the
        // screen posted before the key is typed.
        APmodeSettingWifi screen = Robolectric.buildActivity(APmodeSettingWifi.class, fromLogin).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) screen.findViewById(R.id.apmode_wifi_password_edit)).setText(wifiPassword);
        // The click only starts the work; callers poll with waitFor for the dialog it ends in.
        screen.findViewById(R.id.apmode_wifi_submit_button).performClick();
        return screen;
    }

    @Test
    public void cameraInApModeGetsTheHomeNetworkAndIsAdded() throws Exception {
        // App state is set before the add screen is built: camera mode with no camera selected.
        Device device = StandIn.startReachable("ipcam");
        app.setEnterMode(IPCamApplication.MODE_IPCAM);
        app.setIPCamSelected(-1);
        ActivityController<ListNodeEditTabLayout> add = Robolectric.buildActivity(ListNodeEditTabLayout.class,
                new Intent(app, ListNodeEditTabLayout.class).putExtra("EditMode", 0)).setup();
        ((TabLayout) add.get().findViewById(R.id.tabs)).getTabAt(2).select();
        // Idling lets the tab switch run before the discovery list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = add.get().findViewById(R.id.apmode_discovered_list);
        // Waits up to 30 s for the discovered list to hold two rows, then taps the first.
        assertTrue(waitFor(() -> found.getAdapter().getCount() == 2));
        found.performItemClick(null, 0, 0);
        // Pauses and stops the add screen, as happens when the login screen it started comes to
        // the front.
        add.pause().stop();

        // The login screen is built from the intent that the tap on the row started.
        APmodeDeviceLogin login = Robolectric.buildActivity(APmodeDeviceLogin.class, shadowOf(add.get()).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.apmode_login_account_edit)).setText("admin");
        ((TextView) login.findViewById(R.id.apmode_login_password_edit)).setText("admin");
        login.findViewById(R.id.apmode_login_submit_button).performClick();
        // A successful login finishes the login screen.
        assertTrue(waitFor(login::isFinishing));

        // the camera gets the network and a key with a space and an '&' intact (the stand-in prints what it serves)
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // System.out is saved and restored in finally; otherwise every later test would print into
        // this buffer.
        PrintStream out = System.out;
        // Autoflush makes each printed line reach the buffer at once, before the assertion reads
        // it.
        System.setOut(new PrintStream(served, true));
        APmodeSettingWifi screen;
        try {
            // The key holds a space and an '&', so the check below proves neither is split or lost
            // on the way to the camera.
            screen = wifiScreen(shadowOf(login).getNextStartedActivity(), "my pass&1");
            assertTrue(waitFor(() -> dialogText().equals("Wifi setting success")));
        } finally {
            System.setOut(out);
        }
        // The whole captured output is the failure message, so a mismatch shows what was actually
        // served.
        assertTrue(served.toString(), served.toString().contains(": GET /wifi.cgi {key=my pass&1, ssid=HomeNet}"));
        IPCamPool pool = app.getIPCamPool();
        // The new camera is appended, so it is the last entry in the pool.
        NodeSite cam = pool.getIPCam(pool.getIpcamSize() - 1).getSite();
        // The three values are compared as one list, so a failure shows all of them together.
        assertEquals(Arrays.asList("APModeIPCam", "127.0.0.1", String.valueOf(device.port)), Arrays.asList(cam.getName(), cam.getIp(), cam.getPort()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the OK click lets the handler start the list screen, which the next line
        // reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ListIPCamView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        device.stop();
    }

    @Test
    public void wrongAccountStopsBeforeTheWifiSwitch() throws Exception {
        // Uses start rather than startReachable, since this run never reaches the Wi-Fi switch.
        Device device = StandIn.start("ipcam");
        int cameras = app.getIPCamPool().getIpcamSize();
        // Builds the settings screen's intent by hand with the account, a wrong password, and the
        // IP, port and MAC extras, so discovery and login are skipped.
        Intent fromLogin = new Intent(app, APmodeSettingWifi.class).putExtra("account", "admin").putExtra("password", "wrong")
                .putExtra("ListNodeEditView.IP", "127.0.0.1").putExtra("ListNodeEditView.Port", String.valueOf(device.port))
                .putExtra("ListNodeEditView.MACAdress", "00:00:00:00:00:00");
        wifiScreen(fromLogin, "secret");
        // The wrong password must end at this error dialog.
        assertTrue(waitFor(() -> dialogText().startsWith("Wrong Account/Password!")));
        // The pool size is unchanged, so no camera was added.
        assertEquals(cameras, (int) app.getIPCamPool().getIpcamSize());
        device.stop();
    }
}
