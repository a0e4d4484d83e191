/*
 * Holds a node controller and a channel number, both fixed at construction; IPCAM_CHANNEL supplies
 * -1 as a channel value.
 */
package com.sysavia.tracercam.NodeManager;

public class LiveNodeEntry {
    public static final int IPCAM_CHANNEL = -1;
    private NodeController mNodeContoller;
    private int mChannel;

    public LiveNodeEntry(NodeController controller, int channel) {
        mNodeContoller = controller;
        mChannel = channel;
    }

    public NodeController getNode() {
        return mNodeContoller;
    }

    public int getChannel() {
        return mChannel;
    }
}
