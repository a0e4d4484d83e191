/*
 * Callback carrying a camera-setting done flag and state messages.
 */
package com.sysavia.tracercam.NodeManager;

public interface NVR_CameraSettingCallback {
    public void CameraSettingResult(boolean ChangeDone);
    public void CameraSettingState(String msg);
}
