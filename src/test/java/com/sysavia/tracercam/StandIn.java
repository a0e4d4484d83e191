package com.sysavia.tracercam;

import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;

import java.io.IOException;

import standin.device.Device;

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
                false, false);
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
}
