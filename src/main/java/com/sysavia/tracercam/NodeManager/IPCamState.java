/*
 * Node state type for IP cameras, adding nothing to NodeState.
 */
package com.sysavia.tracercam.NodeManager;

public class IPCamState extends NodeState {



}
