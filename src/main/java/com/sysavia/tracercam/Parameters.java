/*
 * Shared enums and constants that screens pass between each other, mostly as intent extras: kinds
 * of device, live versus playback stream state, playback commands, push on/off state, and push
 * event and push mode types. The main menu reads PushModeType, PushEventType and DeviceType back
 * out of a launching intent and uses them to pick the next screen.
 */
package com.sysavia.tracercam;

public class Parameters {

    public enum DeviceType
    {
        Unknowm,
        IPCam,
        VideoServer,
        NVR,
        Hybrid,
        QT,
        CMS
    }

    public enum StreamStatus
    {
        Live,
        Playback
    }

    public enum PlaybackStatus
    {
        Config,
        Play,
        Pause,
        Stop,
        Forward,
        Reverse,
        Resume
    }

    public enum PushState
    {
        PUSH,
        NO_PUSH,
        NOT_SET
    }

    public enum PushEventType
    {
        Unknow(0),
        Motion(1),
        Alarm(2),
        Video_Loss(3),
        Power_On(4),
        Power_Off(5),
        Start_On(6),
        Start_Off(7),
        PIR(8),
        DI(9),
        Ext_Alarm(10),
        LPR(11),
        Storage_Error(12),
        Covering(13);

        /**
         * Integer code kept with each constant and returned by getValue; the codes run 0 to 13 in
         * declaration order.
         */
        private final int value;

        PushEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PushModeType
    {
        Unknow(0),
        LiveView(1),
        Playback(2),
        Message(3);

        /**
         * Integer code for the push mode, 0 to 3 in declaration order, returned by getValue.
         */
        private final int value;

        PushModeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String TEST_FLIGHT_TOKEN = "YOUR_TEST_FLIGHT_TOKEN";

    // IPCam use H264
    public static final boolean USE_H264 = true;
}
