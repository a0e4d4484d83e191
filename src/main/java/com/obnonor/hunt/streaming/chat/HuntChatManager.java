/*
 * Captures microphone audio, encodes it with UlawEncoderInputStream and streams it to a camera
 * node in 1280-byte packets over a HuntChatSocket. One AudioRecord is built when the manager is
 * created: 8000 Hz, mono, 16-bit PCM, with echo, noise and gain effects on API 19 and up. setNode
 * must supply the node, channel and session before start. start opens the socket on a background
 * thread and launches the record thread only once the socket reports it is prepared. stop only
 * flags that thread, which then closes the socket and stops the recorder itself.
 */
package com.obnonor.hunt.streaming.chat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.sysavia.tracercam.NodeManager.NodeController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HuntChatManager {
    private static HuntChatManager sInstance;
    private HuntChatSocket mSocket;
    private RecordPlayThread mRecordThread;
    private int recBufSize;
    private AcousticEchoCanceler canceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl automaticGainControl;

    private NodeController mNode;
    private int mChannel;
    private String mSessionId;
    private final static int sampleRate = 8000; //采样率
    public AudioRecord mRecorder;
    private final static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    private final static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Creates the shared manager on the first call. The constructor is public, so callers can
     * still build separate instances, each with its own recorder.
     */
    public static HuntChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new HuntChatManager();
        }
        return sInstance;
    }

    public HuntChatManager() {
        initRecorder();
    }

    /**
     * These values are read by the next start, which does nothing beyond stopping the current
     * thread while the node is null.
     */
    public void setNode(NodeController node, int channel, String sessionID) {
        mNode = node;
        mChannel = channel;
        mSessionId = sessionID;
    }

    public static boolean chkNewDev() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * recBufSize is the platform minimum for these settings and also sizes every read in the
     * record loop. Failing to attach an effect is only logged, and recording goes ahead without
     * it.
     */
    public void initRecorder() {
        recBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
        if (chkNewDev()) {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfiguration, audioFormat, recBufSize);
            if (enable_ecoh_cancelation(mRecorder.getAudioSessionId())) {
                Log.d("Echo Cancellation", "Echo cancellation start.");
            } else {
                Log.e("Echo Cancellation", "This device has not support echo cancellation.");
            }
            if (enable_noise_suppressor(mRecorder.getAudioSessionId())) {
                Log.d("Noise suppressor", "Noise suppressor start.");
            } else {
                Log.d("Noise suppressor", "This device has not support noise suppressor.");
            }

            if (enable_automatic_gain_control(mRecorder.getAudioSessionId())) {
                Log.d("Automatic gain control", "Automatic gain control start.");
            } else {
                Log.d("Automatic gain control", "This device has not support automatic gain control.");
            }
        } else {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioFormat, recBufSize);
        }
    }

    public int getAudioRecorderID() {
        return mRecorder.getAudioSessionId();
    }

    /**
     * A muted call leaves any running recording untouched. The socket is built off the calling
     * thread because its constructor connects and sends the request synchronously.
     */
    public void start(boolean isMuted) {
        if (!isMuted) {
            stop();
            if (mNode != null) {
                final RecordPlayThread recordThread = new RecordPlayThread();
                recordThread.setName("Record Thread");
                mRecordThread = recordThread;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSocket = new HuntChatSocket(mNode, mChannel, mSessionId, new OnChatSocketPreparedListener() {
                            @Override
                            public void onChatSocketPrepared(HuntChatSocket socket) {
                                // This callback runs on the socket's response thread and can fire
                                // before the constructor returns. Assigning mSocket here ensures
                                // the record thread sees the socket before it starts.
                                mSocket = socket;
                                recordThread.start();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Returns once the flag is set. The thread finishes its current read and cleans up, so the
     * socket and recorder may still be open when this returns.
     */
    public void stop() {
        if (mRecordThread != null) {
            mRecordThread.stopRecording();
        }
    }

    class RecordPlayThread extends Thread {
        private volatile boolean isRecording = true;

        public void stopRecording() {
            isRecording = false;
        }

        public void run() {
            try {
                byte[] buffer = new byte[recBufSize];
                mRecorder.startRecording();
                byte[] sendbuffer = new byte[1280];
                int buflen = 0;
                // The loop also ends when the socket closes itself after a failed write.
                while (isRecording && !mSocket.isClosed()) {
                    int readlen = mRecorder.read(buffer, 0, recBufSize);
                    InputStream bais = new ByteArrayInputStream(buffer);
                    UlawEncoderInputStream ulis = new UlawEncoderInputStream(bais, 0);
                    byte[] ulbuffer = new byte[readlen];
                    int ulreadlen = ulis.read(ulbuffer);
                    // collect encoded audio into 1280-byte packets before sending
                    if (buflen + ulreadlen < 1280) {
                        System.arraycopy(ulbuffer, 0, sendbuffer, buflen, ulreadlen);
                        buflen += ulreadlen;
                    } else {
                        // Fills the current packet, sends it whole, and starts the next packet
                        // with the leftover. With buflen 1000 and 400 new bytes, 280 complete the
                        // packet and 120 begin the next, leaving buflen at 120. An exact fit
                        // leaves buflen at 0. The leftover must fit in 1280 bytes.
                        System.arraycopy(ulbuffer, 0, sendbuffer, buflen, 1280 - buflen);
                        mSocket.writePayload(sendbuffer, sendbuffer.length);
                        sendbuffer = new byte[1280];
                        System.arraycopy(ulbuffer, 1280 - buflen, sendbuffer, 0, ulreadlen - (1280 - buflen));
                        buflen = ulreadlen - (1280 - buflen);
                    }
                    ulis.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Each cleanup step has its own try, so a socket failure still lets the recorder
                // stop. The recorder is stopped but not released, so a later start reuses it.
                try {
                    mSocket.stopChatSocket();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    mRecorder.stop();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the effect is available, is created for this session and reports
     * itself enabled after setEnabled. The field keeps the effect referenced. The noise and gain
     * methods below follow the same steps.
     */
    private boolean enable_ecoh_cancelation(int sessionId) {
        if (AcousticEchoCanceler.isAvailable()) {
            canceler = AcousticEchoCanceler.create(sessionId);
            if (canceler == null) {
                return false;
            } else {
                canceler.setEnabled(true);
                return canceler.getEnabled();
            }
        } else {
            return false;
        }
    }

    private boolean enable_noise_suppressor(int sessionId) {
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor == null) {
                return false;
            } else {
                noiseSuppressor.setEnabled(true);
                return noiseSuppressor.getEnabled();
            }
        } else {
            return false;
        }
    }

    private boolean enable_automatic_gain_control(int sessionId) {
        if (AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(sessionId);
            if (automaticGainControl == null) {
                return false;
            } else {
                automaticGainControl.setEnabled(true);
                return automaticGainControl.getEnabled();
            }
        } else {
            return false;
        }
    }
}
