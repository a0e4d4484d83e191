package com.sysavia.tracercam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.device.Device;

import static org.robolectric.Shadows.shadowOf;

/** Test fixture: a stand-in device (stubs/device) in-process on a free port, stored through the app's own pool. */
public final class StandIn {
    private StandIn() {
    }

    /** kind: ipcam, dvr4, dvr8 or dvr16; account admin/admin; discovery, speed-test and telemetry ports off. */
    public static Device start(String kind) throws IOException {
        return Device.start("kind=" + kind, "port=0", "disc=0", "cmd=0", "log=0");
    }

    /** Stores the device as the node editor saves it (pool and camera.db), then connects it as the start does. */
    public static NodeController add(Device device) {
        IPCamPool pool = IPCamApplication.getInstance().getIPCamPool();
        NodeSite site = new NodeSite("Site " + device.port, "127.0.0.1", String.valueOf(device.port), "admin", "admin",
                device.ipcam, false);
        NodeController node;
        if (device.ipcam) {
            pool.addIPCam(site);
            node = pool.getIPCam(pool.getIpcamSize() - 1);
        } else {
            pool.addDvr(site);
            node = pool.getDvr(pool.getDvrSize() - 1);
        }
        node.connect();
        return node;
    }

    /**
     * Like start, with LAN discovery and the 9002 command channel on free ports, and the search
     * pointed at it (hunt.discovery): found by search; with the option uid=..., reachable by that P2P UID.
     */
    public static Device startReachable(String kind, String... options) throws IOException {
        int disc, cmd;
        try (java.net.DatagramSocket u = new java.net.DatagramSocket(0); java.net.ServerSocket t = new java.net.ServerSocket(0)) {
            disc = u.getLocalPort();
            cmd = t.getLocalPort();
        }
        List<String> args = new ArrayList<>(List.of("kind=" + kind, "port=0", "disc=" + disc, "cmd=" + cmd, "log=0"));
        args.addAll(List.of(options));
        Device device = Device.start(args.toArray(new String[0]));
        System.setProperty("hunt.discovery", device.ip.getHostAddress() + ":" + disc);
        return device;
    }

    /** Empties the pool, whose lists are static and outlive a test (node ids restart with each test's database). */
    public static void clearPool() {
        IPCamApplication.getInstance().getIPCamPool().getIPCamList().clear();
        IPCamApplication.getInstance().getIPCamPool().getDvrList().clear();
    }

    private static Device pushHost;

    /**
     * The IP camera whose HTTP port serves the push back end (tracercam.push.host) for the whole JVM:
     * PushServer reads the setting once. Its events carry its own MAC.
     */
    public static synchronized Device pushHost() throws IOException {
        if (pushHost == null) {
            pushHost = start("ipcam");
            System.setProperty("tracercam.push.host", "127.0.0.1:" + pushHost.port);
        }
        return pushHost;
    }

    /** Hands the IPCamService commands started so far to one service, whose worker thread runs them in order. */
    public static void runServices() {
        ServiceController<IPCamService> service = Robolectric.buildService(IPCamService.class).create();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(IPCamService.class.getName()))
                service.withIntent(i).startCommand(0, 1);
    }

    /** A microphone for talk: a square tone, 640 bytes every 40 ms (the host's own hands over 2880 bytes at once). */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(40000000);
                for (int i = 0; i < 640; i += 2) pcm[offset + i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
                return 640;
            }
        });
    }

    /** Records which channel each frame the stream manager hands out from now on belongs to (after a view set its listener). */
    public static void watch(Map<Bitmap, Integer> frames) {
        shadowOf(Looper.getMainLooper()).idle();
        HuntStreamManager.getInstance().addListener(new HuntVideoStreamCallback() {
            public void onHuntVideoImage(int channel, long time, Bitmap bitmap) {
                if (bitmap != null) frames.put(bitmap, channel);
            }

            public void showMessage(String message) {
            }

            public void setChannel(int channel) {
            }
        });
    }

    /** The channels of the frames the stream manager hands out from now on. */
    public static Set<Integer> channels() {
        Set<Integer> channels = new ConcurrentSkipListSet<>();
        HuntStreamManager.getInstance().addListener(new HuntVideoStreamCallback() {
            public void onHuntVideoImage(int channel, long time, Bitmap image) { channels.add(channel); }
            public void showMessage(String message) { }
            public void setChannel(int status) { }
        });
        return channels;
    }

    /** Idles the main looper every 50 ms until done holds, for at most ms; returns whether it held. */
    public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
