package com.sysavia.tracercam.ListNodeEditView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamPageFragment;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.device.Device;

/** Job: add a DVR by P2P UID from a scanned QR code, through the tunnel stand-in (liborbwebm2m). */
@RunWith(RobolectricTestRunner.class)
public class NodeEditByP2PTabTest {
    private final IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper (broadcasts, AsyncTask results) and moves the clock of the handlers on
     * with real time until done holds, at most 30 s.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** The list's Add button in DVR mode. */
    private ListNodeEditTabLayout addScreen() {
        app.setEnterMode(IPCamApplication.MODE_DVR);
        app.setDvrSelected(-1);
        return Robolectric.buildActivity(ListNodeEditTabLayout.class,
                new Intent(app, ListNodeEditTabLayout.class).putExtra("EditMode", 4)).setup().get();
    }

    /** Taps the QR button; the scanner app (registered here) answers with text, or cancels when null. */
    private void scan(ListNodeEditTabLayout screen, String text) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        screen.findViewById(R.id.site_setting_p2p_scan_qrcode_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    private void save(ListNodeEditTabLayout screen, String name) {
        ((TextView) screen.findViewById(R.id.site_setting_p2p_name_edit)).setText(name);
        ((TextView) screen.findViewById(R.id.site_setting_p2p_account_edit)).setText("admin");
        ((TextView) screen.findViewById(R.id.site_setting_p2p_password_edit)).setText("admin");
        screen.findViewById(R.id.site_setting_p2p_Save_button).performClick();
    }

    @Test
    public void scannedUidIsCheckedThroughTheTunnelSavedAndConnectedAgainAtStart() throws Exception {
        Device device = StandIn.startReachable("dvr4", "uid=P2PDVR1");
        ListNodeEditTabLayout screen = addScreen();
        scan(screen, "SID=P2PDVR1&PORT=" + device.port);
        assertEquals("P2PDVR1", ((TextView) screen.findViewById(R.id.site_setting_p2p_uid_edit)).getText().toString());
        save(screen, "Tunnel DVR");
        assertTrue(dialogText(), waitFor(screen::isFinishing));

        IPCamPool pool = app.getIPCamPool();
        DvrController dvr = pool.getDvr(pool.getDvrSize() - 1);
        assertEquals("P2PDVR1", dvr.getSite().getUid());
        assertEquals(device.port, dvr.getSite().getSid());
        // the speed test over the tunnelled port 9002 answered all ten pings
        assertTrue(waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("BROADCAST_P2P_SPEED_TIME")
                && i.getBundleExtra("P2P_SPEED_TIME").getInt("KEY_SPEED_RECEIVE") == 10)));

        // a second DVR by its UID typed by hand (no QR, so no port): the UID alone picks the device
        Device typed = StandIn.startReachable("dvr4", "uid=P2PDVR2");
        ListNodeEditTabLayout second = addScreen();
        ((TextView) second.findViewById(R.id.site_setting_p2p_uid_edit)).setText("P2PDVR2");
        save(second, "Typed DVR");
        assertTrue(dialogText(), waitFor(second::isFinishing));
        assertEquals("P2PDVR2", pool.getDvr(pool.getDvrSize() - 1).getSite().getUid());

        // next start: the app leaves as the main menu does; a new process loads the node from its database
        String savedPort = app.mOrewebP2P.getNodeLocalPort(dvr.getSite());
        app.mOrewebP2P.destroy();
        StandIn.clearPool();
        app.onCreate();
        DvrController started = app.getIPCamPool().getDvr(0);
        assertEquals("P2PDVR1", started.getSite().getUid());
        assertTrue(waitFor(() -> started.getState().isOnline()));
        assertTrue(waitFor(() -> app.getIPCamPool().getDvr(1).getState().isOnline()));  // the typed one too
        assertTrue(!app.mOrewebP2P.getNodeLocalPort(started.getSite()).equals(savedPort)); // a tunnel of its own

        // its live view, opened as the DVR list and a quad tile tap open channel 3: frames and talk go through the tunnel
        app.setDvrSelected(0);
        app.enterFwIsOld();
        app.setChannelSelected(2);
        ActivityController<SingleIPCamView> live = Robolectric.buildActivity(SingleIPCamView.class,
                new Intent(app, SingleIPCamView.class)).setup();
        Set<Integer> channels = StandIn.channels();
        SingleIPCamPageFragment page = (SingleIPCamPageFragment) live.get().getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof SingleIPCamPageFragment && f.isResumed()).findFirst().get();
        assertTrue(waitFor(() -> page.getImageView().getImage() != null && !channels.isEmpty()));
        assertEquals(Set.of(2), channels);
        StandIn.microphone();
        page.getView().findViewById(R.id.single_chat).performClick();
        assertTrue(waitFor(() -> device.talkBytes > 3 * 1280));
        live.pause().stop().destroy();
        device.stop();
        typed.stop();
    }

    @Test
    public void badUidAndUnreachableDeviceGiveTheirWarnings() throws Exception {
        Device device = StandIn.startReachable("dvr4", "uid=P2PDEAD");
        ListNodeEditTabLayout screen = addScreen();
        int saved = app.getIPCamPool().getDvrSize();

        scan(screen, "SID=bad uid!&PORT=" + device.port);
        save(screen, "Bad");
        assertTrue(waitFor(() -> dialogText().equals(app.getString(R.string.err_p2p_UUID) + " (Error Code:1003)")));

        // a well-formed UID that no device holds: the host is offline
        ((TextView) screen.findViewById(R.id.site_setting_p2p_uid_edit)).setText("NOSUCHUID");
        save(screen, "Nobody");
        assertTrue(waitFor(() -> dialogText().equals(app.getString(R.string.err_p2p_msg) + " (Error Code:1005)")));

        // the tunnel comes up, but nothing answers on the device port it forwards
        int dead;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        scan(screen, "SID=P2PDEAD&PORT=" + dead);
        save(screen, "Dead");
        assertTrue(waitFor(() -> dialogText().equals(app.getString(R.string.warning_node_offline))));
        assertEquals(saved, (int) app.getIPCamPool().getDvrSize());
        assertTrue(!screen.isFinishing());
        device.stop();
    }

    @Test
    public void qrTextWithoutSidOrCancelledIsRefused() throws Exception {
        ListNodeEditTabLayout screen = addScreen();
        TextView uid = screen.findViewById(R.id.site_setting_p2p_uid_edit);
        scan(screen, "PORT=80&SID=");
        assertEquals(app.getString(R.string.msg_qr_invalid), ShadowToast.getTextOfLatestToast());
        scan(screen, null);
        assertEquals("Scan Fail!", ShadowToast.getTextOfLatestToast());
        assertEquals("", uid.getText().toString());
        scan(screen, "NAME=x=y\nPORT=8o&SID=ABC");
        assertEquals("ABC", uid.getText().toString());
    }
}
