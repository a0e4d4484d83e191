/*
 * Receives a string resource id describing a background request's outcome.
 */
package com.sysavia.tracercam.NodeManager;

public interface HuntNetworkCallback {
	void onGetResponse(int resId);
}
