package com.obnonor.HuntAutoDiscovery;

import static com.sysavia.tracercam.ListNodeEditView.NodeEditByP2PTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.device.Device;

/** Job: LAN search through the discovery stand-in (libhunt-autodiscovery), then add a found camera. */
@RunWith(RobolectricTestRunner.class)
public class HuntAutoDiscoveryTest {
    private final IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();

    /**
     * With true the screen lists cameras, with false it lists DVRs, as the two searches in the
     * second test show.
     */
    private ActivityController<HuntAutoDiscovery> search(boolean ipcams) {
        return Robolectric.buildActivity(HuntAutoDiscovery.class,
                new Intent(app, HuntAutoDiscovery.class).putExtra("IPCAM_OR_DVR", ipcams)).setup();
    }

    /** Each row as "name ip:port" (the loading footer is the list's last item). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Stops one short of the adapter count, because the loading footer is the last item and
        // has no name or info fields.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.NodeName)).getText() + " " + ((TextView) row.findViewById(R.id.NodeInfo)).getText());
        }
        return rows;
    }

    @Test
    public void foundCamerasAreListedRefreshedAndAdded() throws Exception {
        // one search reaches two cameras and a DVR, each on a loopback address of its own
        Device other = StandIn.startReachable("ipcam", "ip=127.0.0.2");
        // The DVR answers the same search but is left out of the camera list, which is why two
        // rows are expected and not three.
        Device dvr = StandIn.startReachable("dvr4", "ip=127.0.0.4");
        Device device = StandIn.startReachable("ipcam", "ip=127.0.0.3");
        System.setProperty("hunt.discovery", Stream.of(other, dvr, device)
                .map(d -> d.ip.getHostAddress() + ":" + d.disc).collect(Collectors.joining(",")));
        app.setEnterMode(IPCamApplication.MODE_IPCAM);
        ActivityController<HuntAutoDiscovery> search = search(true);
        ListView list = search.get().findViewById(R.id.autodiscovery_discovered_list);
        String row = "IPCAM-" + device.port + " 127.0.0.3:" + device.port;
        // Polls until exactly the two cameras are listed; the rows may arrive in any order, so
        // they are checked with contains.
        assertTrue(waitFor(() -> rows(list).size() == 2 && rows(list).contains(row)
                && rows(list).contains("IPCAM-" + other.port + " 127.0.0.2:" + other.port)));

        // The row index equals the adapter position, because the footer comes after all rows.
        list.performItemClick(null, rows(list).indexOf(row), 0);
        Intent addIntent = shadowOf(search.get()).getNextStartedActivity();
        assertEquals("IPCAM-" + device.port, addIntent.getStringExtra("ListNodeEditView.Name"));
        // The add screen is built from the intent the click started, so it starts with the found
        // camera's name.
        ActivityController<ListNodeEditTabLayout> add = Robolectric.buildActivity(ListNodeEditTabLayout.class, addIntent).setup();
        ((TextView) add.get().findViewById(R.id.site_setting_account_edit)).setText("admin");
        ((TextView) add.get().findViewById(R.id.site_setting_password_edit)).setText("admin");
        add.get().findViewById(R.id.site_setting_Save_button).performClick();
        assertTrue(waitFor(add.get()::isFinishing));
        // Takes the add screen through pause and stop before the pool is read.
        add.pause().stop();
        IPCamPool pool = app.getIPCamPool();
        // The camera just saved is the last entry in the pool, and its port is stored as a string.
        NodeSite site = pool.getIPCam(pool.getIpcamSize() - 1).getSite();
        assertEquals(Arrays.asList("IPCAM-" + device.port, "127.0.0.3", String.valueOf(device.port)),
                Arrays.asList(site.getName(), site.getIp(), site.getPort()));

        // a new search no longer lists the devices once they are gone
        Stream.of(other, dvr, device).forEach(Device::stop);
        shadowOf(search.get()).clickMenuItem(R.id.menu_refresh);
        // Gives the refreshed search time to find nothing, then runs the posted UI work before the
        // list is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(list).size());
        search.pause();
    }

    /**
     * The expected rows show the address as 10.0.0.<host>, from byte 10 and byte 13. The name
     * starts at offset 32, the port text at 50, and the kind byte sits at 70.
     */
    private static byte[] reply(int host, int type, String name, String port) {
        byte[] r = new byte[256];
        r[10] = 10;
        r[13] = (byte) host;
        // A name starts 18 bytes before the port. The 18-character "DVR-eighteen-bytes" fills that
        // space with no terminator, and the test expects it in full.
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, r, 32, name.length());
        System.arraycopy(port.getBytes(StandardCharsets.US_ASCII), 0, r, 50, port.length());
        r[70] = (byte) type;
        return r;
    }

    @Test
    public void repliesAreParsedOncePerAddressAndFilteredByKind() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the property below then names.
        DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("hunt.discovery", "127.0.0.1:" + responder.getLocalPort());
        // The last reply reuses host 1 with the same kind as the DVR reply, so its absence from
        // the DVR list shows that only the first reply from an address counts.
        List<byte[]> replies = Arrays.asList(reply(1, 0xAA, "Cam", "80"), reply(2, 0x39, "Server", "81"), reply(3, 0x5C, "Switch", "82"),
                reply(4, 0x70, "DVR-eighteen-bytes", "8080"), reply(1, 0x70, "Same IP", "83"));
        // Sends all five replies to every request it receives. The loop ends when closing the
        // socket makes receive throw, and the catch swallows that.
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(new byte[64], 64);
                    responder.receive(request);
                    for (byte[] r : replies)
                        responder.send(new DatagramPacket(r, r.length, request.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        answer.start();

        ActivityController<HuntAutoDiscovery> cameras = search(true);
        ListView list = cameras.get().findViewById(R.id.autodiscovery_discovered_list);
        // Cam and Server are listed in camera mode, and Switch never is.
        assertTrue(waitFor(() -> rows(list).size() == 2));
        // Waits further, so any reply that should have been dropped would have shown up before the
        // exact list is compared.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Cam 10.0.0.1:80", "Server 10.0.0.2:81"), rows(list));
        cameras.pause();

        ActivityController<HuntAutoDiscovery> dvrs = search(false);
        ListView dvrList = dvrs.get().findViewById(R.id.autodiscovery_discovered_list);
        assertTrue(waitFor(() -> rows(dvrList).size() == 1));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DVR-eighteen-bytes 10.0.0.4:8080"), rows(dvrList));
        dvrs.pause();
        // Closing the socket also stops the responder thread.
        responder.close();
    }
}
