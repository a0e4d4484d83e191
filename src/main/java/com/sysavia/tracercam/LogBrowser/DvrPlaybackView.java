/*
 * Plays back recorded video from one channel of a recorder node. It drives the remote device by
 * sending playback command strings through HuntStreamManager and draws the frames it delivers.
 * onCreate wires the controls and works out the clip length in seconds. onResume takes the node,
 * channel and start time either from a push message or from the application's current selection,
 * then starts the stream and a frame monitor thread. Each accepted frame is drawn on the UI
 * thread, and seekBarRunnable turns its time into seek-bar progress and pauses playback once the
 * clip end, or the start while rewinding, is passed. The flags PlayerStatus, stopPBFlag and
 * isRFState are shared by every control listener and by that runnable; onPause sends Stop and
 * clears the length and time anchor so the next resume starts over.
 */
package com.sysavia.tracercam.LogBrowser;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.LiveView.NodeNvrPlaybackView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleDvrView.DvrSnapshotDialog;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DvrPlaybackView extends AppCompatActivity {
    private Integer mDvrSn;
    private Integer mDvrChannel;
    /**
     * Static so that the static helpers setTapLandscapeControlBar and setDigitZoomOn can reach it;
     * it holds whatever the most recently created instance assigned.
     */
    public static ActionBar actionBar;
    public static boolean isLandscape;
    private String mPlaybackTimeString;
    private String mPlaybackTimeStringEnd_format;
    /**
     * Start time of the clip as a number. In the frame callback, a seek-bar update that could not
     * be posted runs directly only when the frame time is at or past this value. In push mode it
     * is the yyMMddHHmmss string read as a number.
     */
    private long EventStartTime;
    /**
     * True while playing. False after the user pauses or after seekBarRunnable auto-pauses at an
     * edge; the play/pause listener branches on it.
     */
    private boolean PlayerStatus = true;

    private Boolean enterFromPush;

    private TextView mShowRate;
    private long curTime;
    private long mImageTime;
    /**
     * Target second for the next frame. Frames are accepted only within 10 of it until one
     * arrives, then it becomes -1 and every frame is accepted. Each restart, seek, replay or
     * resume from pause sets it again.
     */
    private int s32WaitRealFrameTime = 0;
    /**
     * Clip length in seconds and the seek bar's maximum. It is zero after onPause, which tells
     * seekBarRunnable to derive it again on its next run.
     */
    private int EventTimeLength = 0;
    /**
     * Time of the clip start that frame times are measured from; zero means not yet taken, and
     * replay and onPause reset it.
     */
    private long mImageTimeFirst = 0;

    /**
     * Static view references let the static zoom and control-bar helpers run without an instance;
     * they point at the views of the last created activity.
     */
    private static NodeNvrPlaybackView mScreen;
    private static LinearLayout mDvr_BottomLayout;
    private LinearLayout mDvr_Audio_BottomLayout;
    /**
     * Last frame drawn on screen; returned by getPlaybackSnapshot and passed to the snapshot
     * dialog.
     */
    private static Bitmap playbackSnapshot;

    private ImageView mAudioState = null;

    private ImageButton mDvr_PlayerPlayPauseButton;
    private ImageButton mDvr_PlayerReplayButton;
    private ImageButton mDvr_PlayerForwardButton;
    private ImageButton mDvr_PlayerRewindButton;
    private ImageButton mDvr_PlayerPlayBackAudioButton;
    private ImageButton mDvr_playerSnapshotButton;

    private static final boolean playbackLogger = false;
    /**
     * Read from the intent. Value 1 uses a fixed event length and 0 a length picked by
     * playbackTimeSelect; any other value, including the default -1, leaves the length at zero.
     */
    private int playBackType;
    private int playbackTime;
    private TextView mEventVideoTimeStart;
    private TextView mEventVideoTimeEnd;
    private SeekBar mDvr_PlayerProgressSeekBar;
    private Bitmap imageBitmap;

    private HuntHandler mHandler = null;
    private DvrController mDvr;
    private HuntStreamManager mManager = null;

    private boolean isPlaybackAudio = false;
    /**
     * Set when seekBarRunnable auto-pauses at the clip end or, while rewinding, at the clip start.
     * Together with isRFState it decides which buttons refuse to act and show the end-of-playback
     * toast.
     */
    private boolean stopPBFlag = false;
    private int TimeGap = 0;
    /**
     * True only after the rewind button was the last control used; play, replay, forward and seek
     * clear it.
     */
    private boolean isRFState = false;
    /**
     * True while the user drags the seek bar, so that incoming frames do not move the thumb under
     * the finger.
     */
    private boolean userTouching = false;
    private Parameters.DeviceType mDeviceType = null;

    /**
     * Counts accepted frames. ReceiveFrameMonitor compares it with preChannelCounter once per
     * second and counts seconds without change in dataNoChangeCounter.
     */
    private int channelCounter = 0;
    private int preChannelCounter = 0;
    private int dataNoChangeCounter = 0;
    private ReceiveFrameMonitor mReceiveFrameMonitor;

    /**
     * Ends the loading state and shows a dialog that cannot be cancelled; its only button closes
     * the activity.
     */
    public Runnable onTimeout = new Runnable() {
        @Override
        public void run() {
            mHandler.onLoadComplete();
            AlertDialog.Builder builder = new AlertDialog.Builder(DvrPlaybackView.this);
            builder.setCancelable(false);
            builder.setTitle("Connection timeout");
            builder.setMessage("Please try again");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole time this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.dvr_playback_view);

        enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
        playBackType = getIntent().getIntExtra("PlayBackType", -1);
        playbackTime = getIntent().getIntExtra("setPlaybackTime", -1);

        mScreen = (NodeNvrPlaybackView) findViewById(R.id.dvr_single_playback_image);
        // Taps on the video surface arrive as handler messages; only the schedule-click message
        // toggles the landscape control bar.
        mScreen.setTouchhandler(new IPCamHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == LogBrowser.MSG_SCHEDULE_CLICK) setTapLandscapeControlBar();
            }
        });

        mDvr_BottomLayout = (LinearLayout) this.findViewById(R.id.Dvr_bottom_layout);
        mDvr_Audio_BottomLayout = (LinearLayout) this.findViewById(R.id.Dvr_Audio_bottom_layout);

        mDvr_PlayerPlayPauseButton = (ImageButton) this.findViewById(R.id.Dvr_player_play_pause_button);
        mDvr_PlayerPlayPauseButton.setOnClickListener(Dvr_PlayPauseListener);
        mDvr_PlayerReplayButton = (ImageButton) this.findViewById(R.id.Dvr_player_replay_button);
        mDvr_PlayerReplayButton.setOnClickListener(Dvr_PlayReplayListener);
        mDvr_PlayerForwardButton = (ImageButton) this.findViewById(R.id.Dvr_player_play_forward_button);
        mDvr_PlayerForwardButton.setOnClickListener(Dvr_PlayFastListener);
        mDvr_PlayerRewindButton = (ImageButton) this.findViewById(R.id.Dvr_player_play_rewind_button);
        mDvr_PlayerRewindButton.setOnClickListener(Dvr_PlayReverseListener);
        mDvr_PlayerPlayBackAudioButton = (ImageButton) this.findViewById(R.id.Dvr_player_PlayBackAudio_button_lands);
        mDvr_PlayerPlayBackAudioButton.setOnClickListener(DvrPlaybackAudioListener);

        mAudioState = (ImageView) this.findViewById(R.id.single_Dvr_Playback_audio_state);

        mDvr_playerSnapshotButton = (ImageButton) this.findViewById(R.id.dvr_playback_snapshot);
        mDvr_playerSnapshotButton.setOnClickListener(DvrPlaybackSnapshotListener);
        // The snapshot button is hidden here and nothing in this class shows it again.
        mDvr_playerSnapshotButton.setVisibility(View.GONE);

        mEventVideoTimeStart = (TextView) findViewById(R.id.Dvr_video_progress_time);
        mEventVideoTimeEnd = (TextView) findViewById(R.id.Dvr_video_duration_time);

        mShowRate = (TextView) findViewById(R.id.Dvr_show_rate);

        mDvr_PlayerProgressSeekBar = (SeekBar) this.findViewById(R.id.Dvr_log_browser_seek);

        // Length selection: type 1 uses 10 seconds when opened from a push message, or else the
        // application's record length; type 0 maps the chosen index through playbackTimeSelect, so
        // index 2 gives 180. seekBarRunnable repeats this same choice when the length has been
        // cleared.
        if (playBackType == 1) {
            if (enterFromPush) {
                EventTimeLength = 10;
            } else {
                EventTimeLength = IPCamApplication.getInstance().getRecordLength();
            }
        } else if (playBackType == 0) {
            EventTimeLength = playbackTimeSelect(playbackTime);
        }
        mDvr_PlayerProgressSeekBar.setMax(EventTimeLength);
        mDvr_PlayerProgressSeekBar.setOnSeekBarChangeListener(DvrPlayBackSeekBarListener);
        // The push payload is only read when the activity was opened from a push; otherwise the
        // handler receives the placeholder text.
        String getmessage = "no message";
        if (enterFromPush) {
            getmessage = this.getIntent().getStringExtra("message");
        }
        mHandler = new HuntHandler(this, playBackType, playbackTime, enterFromPush, getmessage);

        setDigitZoomOn();
        // Applies the current orientation once at start, so the full-screen and control-bar state
        // match the way the device is held.
        onConfigurationChanged(getResources().getConfiguration());
        mReceiveFrameMonitor = new ReceiveFrameMonitor();
    }

    @Override
    protected void onResume() {
        // Stays null outside push mode, and in push mode when the lookup fails, which the check
        // after the branch treats as no usable recorder.
        NodeController nd = null;

        // Push mode: the JSON message gives a "push" field whose second "_" segment is a
        // yyyyMMddHHmmss time, plus "mac" and "ch". Any parse or lookup failure is only printed,
        // and the instanceof check below then ends the activity.
        if (enterFromPush) {
            try {
                String getmessage = this.getIntent().getStringExtra("message");
                JSONObject jsonOBJ = new JSONObject(getmessage);
                String pushMessage = jsonOBJ.getString("push");
                String[] splitPushMessage = pushMessage.split("_");
                String deviceMac = jsonOBJ.getString("mac");
                nd = IPCamApplication.getInstance().getIPCamPool().getNodeByMac(deviceMac);
                mDeviceType = nd.getState().getDeviceType();
                String splitPushMessage_sub = splitPushMessage[1];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
                Date d_1 = sdf.parse(splitPushMessage_sub, new ParsePosition(0));
                long longtime = d_1.getTime();

                // start 5 seconds before the push event
                longtime -= 5000;
                Date d_2 = new Date();
                d_2.setTime(longtime);
                String newtime = sdf.format(d_2);

                // The shifted time is rebuilt as yyMMddHHmmss with a zero-based, two-digit month,
                // so a month field of "03" becomes "02" and "01" becomes "00".
                String yy = newtime.substring(2, 4);
                String MM = newtime.substring(4, 6);
                String dd = newtime.substring(6, 8);
                String HH = newtime.substring(8, 10);
                String mm = newtime.substring(10, 12);
                String ss = newtime.substring(12, 14);
                int MM_int = Integer.valueOf(MM) - 1;
                String MM_int_S = String.valueOf(0 <= MM_int ? MM_int : 12);
                MM_int_S = 2 <= MM_int_S.length() ? MM_int_S : "0" + MM_int_S;
                mPlaybackTimeString = yy + MM_int_S + dd + HH + mm + ss;
                BigDecimal bd_start = new BigDecimal(mPlaybackTimeString);
                EventStartTime = bd_start.longValue();
                mDvrChannel = jsonOBJ.getInt("ch");

                // The unshifted push time is handed to the application, which provides the
                // playback-time getters used later here.
                IPCamApplication.getInstance().setDvrPlaybackTime_pushvideo(splitPushMessage_sub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Normal mode takes the recorder, channel, start string and start time from the
            // application's current selection; the end label is computed from the same clip length
            // that onCreate used.
            mDvrSn = IPCamApplication.getInstance().getDvrSelected();
            mDvrChannel = IPCamApplication.getInstance().getChannelSelected();
            mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
            mDeviceType = mDvr.getState().getDeviceType();
            mPlaybackTimeString = IPCamApplication.getInstance().getDvrPlaybackTimeString();
            EventStartTime = IPCamApplication.getInstance().getDvrPlaybackTime();

            if (playBackType == 1) {
                mPlaybackTimeStringEnd_format = IPCamApplication.getInstance().getDvrPlaybackTimeStringEnd_format(EventTimeLength);
            } else if (playBackType == 0) {
                mPlaybackTimeStringEnd_format = IPCamApplication.getInstance().getDvrPlaybackTimeStringEnd_format(playbackTimeSelect(playbackTime));
            }
        }
        // Also true when nd is null. It still obtains the stream manager so that onPause, which
        // runs after finish, has an instance to call.
        if (enterFromPush && !(nd instanceof DvrController)) {
            Toast.makeText(this, R.string.alert_dialog_no_node, Toast.LENGTH_LONG).show();
            mManager = HuntStreamManager.getInstance();
            finish();
            super.onResume();
            return;
        }
        mEventVideoTimeEnd.setText(mPlaybackTimeStringEnd_format);
        // Loading shows until the first accepted frame arrives, unless a command lock is held at
        // that moment.
        mHandler.onLoadStart();
        // The first frame must lie within 10 seconds of the selected start time; frames left over
        // from an earlier position are dropped.
        s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime();

        mManager = HuntStreamManager.getInstance();
        mManager.setDeviceType(mDeviceType);
        // Clears the manager's channel, image time and node before pointing it at this recorder,
        // so state from an earlier screen is not reused.
        mManager.switchChannel(-1, -1);
        mManager.setGetImageTime(-1L);
        if (enterFromPush) {
            if (nd != null) {
                mManager.setNode(nd, mDvrChannel);
                mDvr = (DvrController) nd;
            }
        } else
            mManager.setNode(mDvr, mDvrChannel);

        // Seeks the device to the start time and marks playback active; the requests run on their
        // own thread.
        new HuntStreamManager.PlaybackCgiTask(mManager.setPlayback(mPlaybackTimeString)).start();
        mManager.setPlaybackStatus(true);
        // A fresh monitor is created and started on each resume, because onPause stops the
        // previous one for good.
        mReceiveFrameMonitor = new ReceiveFrameMonitor();
        new Thread(mReceiveFrameMonitor, "RecieveFrameMonitorThread").start();
        mManager.setListener(new HuntVideoStreamCallback() {
            @Override
            public void onHuntVideoImage(int channelIndex, long time, Bitmap bitmap) {
                // Portrait-shaped frames are scaled to swapped dimensions, so the width becomes
                // the old height, and every drawn frame is wider than it is tall.
                if (bitmap.getWidth() < bitmap.getHeight())
                    imageBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), false);
                else
                    imageBitmap = bitmap;
                // The frame time divided by 1000 is compared with s32WaitRealFrameTime; with a
                // target of 1000, frames from 990 to 1010 are accepted and then the target is
                // cleared to -1.
                mImageTime = time / 1000;

                // only accept frames close to the requested playback time
                if ((s32WaitRealFrameTime == -1) || ((mImageTime >= (s32WaitRealFrameTime - 10)) && (mImageTime <= (s32WaitRealFrameTime + 10)))) {
                    s32WaitRealFrameTime = -1;
                    channelCounter++;

                    // While a multi-command request from forward or rewind holds the lock, the
                    // loading state is kept even though frames arrive.
                    if (!mManager.getCGILoadingLock()) {
                        mHandler.onLoadComplete();
                    }
                    // Drawing and seek-bar updates must run on the UI thread; the callback only
                    // posts them. imageBitmap is read when the runnable runs, so a later frame may
                    // already have replaced it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScreen.setImage(imageBitmap);
                            // update the seek bar directly if it could not be posted
                            if (!mHandler.post(seekBarRunnable) && mImageTime >= EventStartTime) {
                                seekBarRunnable.run();
                            }
                            // Keeping the drawn frame lets the snapshot dialog use exactly what is
                            // on screen.
                            playbackSnapshot = imageBitmap;
                        }
                    });
                }
            }

            @Override
            public void setChannel(int ch) {
            }

            @Override
            public void showMessage(String msg) {
            }

        });
        mManager.start();

        // Resets the controls to playing at 1x with audio off on every resume, whatever state they
        // had before the pause.
        mManager.setPlayStatus(true);
        stopPBFlag = false;
        PlayerStatus = true;
        isRFState = false;
        isPlaybackAudio = false;
        mManager.setAudio(false);

        mDvr_PlayerPlayBackAudioButton.setImageResource(R.drawable.audio_mute);

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_pressed}, this.getResources().getDrawable(R.drawable.playback_pressed));
        stateList.addState(new int[]{}, this.getResources().getDrawable(R.drawable.pause_playback_up));
        mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
        mShowRate.setText("1x");

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Tells the device to stop. The stream itself is stopped only for playback types other
        // than 0.
        new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Stop, null)).start();
        mManager.setAudio(false);
        if (playBackType != 0) {
            mManager.stop();
        }
        // Clearing the anchor and the length makes the first seekBarRunnable after the next resume
        // restore the length and take a new anchor instead of moving the bar.
        mImageTimeFirst = 0;
        EventTimeLength = 0;
        mDvr_PlayerProgressSeekBar.setProgress(0);
        // Ends the monitor loop after its current sleep, so no video-loss image is drawn for a
        // paused activity.
        mReceiveFrameMonitor.stopThread();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Touch zoom is switched off before the layout changes and switched on again afterwards.
        // Each call to setDigitZoomOn adds another layout listener.
        setDigitZoomOff();
        // Landscape is full screen with the action bar and bottom controls hidden until a tap
        // brings them back; portrait always shows both.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDvr_BottomLayout.setVisibility(View.GONE);
            actionBar.hide();
            isLandscape = true;
            setDigitZoomOn();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDvr_BottomLayout.setVisibility(View.VISIBLE);
            isLandscape = false;
            actionBar.show();
            setDigitZoomOn();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and Back both close the screen with RESULT_CANCELED; onPause then stops the
                // device playback.
                this.setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            this.setResult(RESULT_CANCELED);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    public static void setDigitZoomOn() {
        if (mScreen != null) {
            mScreen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    mScreen.setOnTouch();
                }
            });
        }
    }

    public static void setDigitZoomOff() {
        if (mScreen != null) {
            mScreen.resetOnTouch();
        }
    }

    /**
     * Only acts in landscape, where it toggles the action bar and bottom controls together; in
     * portrait both stay visible.
     */
    public static void setTapLandscapeControlBar() {
        if (isLandscape) {
            if (mDvr_BottomLayout.getVisibility() == View.VISIBLE) {
                actionBar.hide();
                mDvr_BottomLayout.setVisibility(View.GONE);
            } else {
                actionBar.show();
                mDvr_BottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public static Bitmap getPlaybackSnapshot() {
        return playbackSnapshot;
    }

    /**
     * Toggles pause and play. Resume is refused with a toast when playback stopped at the clip end
     * and rewind was not the last action.
     */
    private View.OnClickListener Dvr_PlayPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (PlayerStatus) {
                PlayerStatus = false;
                // Pausing sends Pause, marks the manager not playing and drops buffered frames, so
                // nothing stale is drawn when playback resumes.
                new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Pause, null)).start();

                mManager.setPlayStatus(false);
                mManager.flushBuffer();

                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_pressed));
                stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_up));
                mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
            } else {
                if (stopPBFlag && !isRFState) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DvrPlaybackView.this, R.string.log_browser_dvr_msg_play_end, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                PlayerStatus = true;
                stopPBFlag = false;

                mManager.setPlayStatus(true);

                // Resuming seeks to the seek-bar position: with a start of 1000 and progress 25,
                // frames are expected near 1025. The seek command is started before Play.
                int seekbarTime = mDvr_PlayerProgressSeekBar.getProgress();
                String eventTimeStringStart = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekbarTime);
                s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekbarTime;
                new HuntStreamManager.PlaybackCgiTask(mManager.setPlayback(eventTimeStringStart)).start();
                new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate)).start();

                mManager.flushBuffer();
                mShowRate.setText("1x");

                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_pressed));
                stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_up));
                mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
            }

            // Any play or pause clears the rewind state, so end detection afterwards treats
            // playback as forward.
            isRFState = false;
        }
    };

    /**
     * Restarts the event from its first second at 1x. Progress and the time anchor are reset so
     * seekBarRunnable takes a new anchor from the next frame.
     */
    private View.OnClickListener Dvr_PlayReplayListener = new View.OnClickListener() {
        public void onClick(View v) {
            mHandler.onLoadStart();
            s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime();

            // 如果從開頭播放當前選定的 Event
            new HuntStreamManager.PlaybackCgiTask(mManager.setPlayback(mPlaybackTimeString)).start();
            new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate)).start();

            mManager.flushBuffer();
            mShowRate.setText("1x");
            mDvr_PlayerProgressSeekBar.setProgress(0);
            mImageTimeFirst = 0;

            if (!PlayerStatus) {
                PlayerStatus = true;
                mManager.setPlayStatus(true);

                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_pressed));
                stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_up));
                mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
            }
            stopPBFlag = false;
            isRFState = false;
        }
    };

    /**
     * Refused with a toast when playback stopped at the clip end while going forward. Otherwise it
     * builds an ordered list of commands and sends them together under the loading lock.
     */
    private View.OnClickListener Dvr_PlayFastListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (stopPBFlag && !isRFState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DvrPlaybackView.this, R.string.log_browser_dvr_msg_play_end, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            ArrayList<String> playCGIArray = new ArrayList<>();
            String tmpStringTime;
            mHandler.onLoadStart();
            mManager.setCGILoadingLock(true);

            // From pause, the seek and Play commands come first in the list, so the rate change
            // that follows applies to playback from the current position.
            if (!PlayerStatus) {
                // If we were in pause mode, we should trigger from time & play.
                PlayerStatus = true;
                mManager.setPlayStatus(true);
                int seekbarTime = mDvr_PlayerProgressSeekBar.getProgress();
                String eventTimeStringStart = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekbarTime);
                s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekbarTime;

                playCGIArray.add(mManager.setPlayback(eventTimeStringStart));
                playCGIArray.add(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate));
                mManager.flushBuffer();
                mShowRate.setText("1x");
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_pressed));
                stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_up));
                mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
            }

            int seekbarTime = mDvr_PlayerProgressSeekBar.getProgress();
            int playBackSpeed = mManager.getPlaybackSpeed();
            // The branch depends on the manager's speed. At -1 the button restarts plain 1x play
            // at the bar position. At 0 it seeks to the bar position and raises the rate. At any
            // other speed it only changes the rate, and a CMS device is also sent the current time
            // first.
            switch (playBackSpeed) {
                case -1:
                    String eventTimeStringStart = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekbarTime);
                    s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekbarTime;

                    playCGIArray.add(mManager.setPlayback(eventTimeStringStart));
                    playCGIArray.add(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate));

                    mManager.flushBuffer();
                    mShowRate.setText("1x");
                    break;
                case 0:
                    // The target is the clip start plus the seek-bar progress in seconds,
                    // formatted by convertToCGITimeFormat.
                    tmpStringTime = convertToCGITimeFormat(IPCamApplication.getInstance().getDvrPlaybackTime() + mDvr_PlayerProgressSeekBar.getProgress());
                    playCGIArray.add(mManager.setPlayback(tmpStringTime));
                    playCGIArray.add(mManager.configRate(DvrPlaybackView.this, mShowRate, true));

                    mManager.flushBuffer();
                    break;
                default:
                    if (mDeviceType == Parameters.DeviceType.CMS) {
                        tmpStringTime = convertToCGITimeFormat(IPCamApplication.getInstance().getDvrPlaybackTime() + mDvr_PlayerProgressSeekBar.getProgress());
                        playCGIArray.add(mManager.setTimePlayCGI(tmpStringTime));
                    }
                    playCGIArray.add(mManager.configRate(DvrPlaybackView.this, mShowRate, true));
                    break;
            }

            new HuntStreamManager.PlayBackCGiPackage(playCGIArray, mManager).start();

            stopPBFlag = false;
            isRFState = false;
        }
    };

    /**
     * Mirror of the forward button. It is refused only when playback stopped at the clip start
     * while rewinding, and it leaves isRFState set so seekBarRunnable watches for a negative time
     * gap.
     */
    private View.OnClickListener Dvr_PlayReverseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (stopPBFlag && isRFState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DvrPlaybackView.this, R.string.log_browser_dvr_msg_play_end, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            ArrayList<String> playCGIArray = new ArrayList<>();
            String tmpStringTime;
            mHandler.onLoadStart();
            mManager.setCGILoadingLock(true);

            if (!PlayerStatus) {
                // If we were in pause mode, we should trigger from time & play.
                PlayerStatus = true;
                mManager.setPlayStatus(true);
                int seekbarTime = mDvr_PlayerProgressSeekBar.getProgress();
                String eventTimeStringStart = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekbarTime);
                s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekbarTime;

                playCGIArray.add(mManager.setPlayback(eventTimeStringStart));
                playCGIArray.add(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate));
                mManager.flushBuffer();
                mShowRate.setText("1x");
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_pressed));
                stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_up));
                mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
            }

            int seekbarTime = mDvr_PlayerProgressSeekBar.getProgress();
            int playBackSpeed = mManager.getPlaybackSpeed();
            // At speed 1 the button goes back to plain 1x play from the bar position. At 0 it
            // seeks there and starts the reverse rate. At any other speed it changes the rate, and
            // a CMS device is also sent the current time first.
            switch (playBackSpeed) {
                case 1:
                    String eventTimeStringStart = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekbarTime);
                    s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekbarTime;

                    playCGIArray.add(mManager.setPlayback(eventTimeStringStart));
                    playCGIArray.add(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate));
                    mManager.flushBuffer();
                    mShowRate.setText("1x");
                    break;
                case 0:
                    tmpStringTime = convertToCGITimeFormat(IPCamApplication.getInstance().getDvrPlaybackTime() + mDvr_PlayerProgressSeekBar.getProgress());
                    playCGIArray.add(mManager.setPlayback(tmpStringTime));
                    playCGIArray.add(mManager.configRate(DvrPlaybackView.this, mShowRate, false));
                    mManager.flushBuffer();
                    break;
                default:
                    if (mDeviceType == Parameters.DeviceType.CMS) {
                        tmpStringTime = convertToCGITimeFormat(IPCamApplication.getInstance().getDvrPlaybackTime() + mDvr_PlayerProgressSeekBar.getProgress());
                        playCGIArray.add(mManager.setTimePlayCGI(tmpStringTime));
                    }

                    playCGIArray.add(mManager.configRate(DvrPlaybackView.this, mShowRate, false));
                    break;
            }

            new HuntStreamManager.PlayBackCGiPackage(playCGIArray, mManager).start();

            stopPBFlag = false;
            isRFState = true;
        }
    };

    /**
     * Opens the snapshot dialog with the last drawn frame, the recorder and the channel.
     */
    private View.OnClickListener DvrPlaybackSnapshotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            (new DvrSnapshotDialog(DvrPlaybackView.this, mDvr, mDvrChannel, playbackSnapshot, true)).show();
        }
    };

    /**
     * Flips playback audio, with the button image showing the new state. onResume and onPause both
     * turn audio off again.
     */
    private View.OnClickListener DvrPlaybackAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPlaybackAudio) {
                isPlaybackAudio = false;
                mManager.setAudio(false);
                mDvr_PlayerPlayBackAudioButton.setImageResource(R.drawable.audio_mute);
            } else {
                isPlaybackAudio = true;
                mManager.setAudio(true);
                mDvr_PlayerPlayBackAudioButton.setImageResource(R.drawable.audio_out);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener DvrPlayBackSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        String strProcessEventTimeDisplay;
        String strEventTimeForCgi;

        // Blocks thumb updates from frames while dragging and clears the frame time.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // 開始往左或往又移動
            Log.e("SeekBar", "onStartTrackingTouch");
            mImageTime = 0;
            userTouching = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            strProcessEventTimeDisplay = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatText(progress);
            mEventVideoTimeStart.setText(strProcessEventTimeDisplay);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { // 左右移動後讓滑桿停住
            userTouching = false;
            strEventTimeForCgi = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(seekBar.getProgress());
            mImageTime = 0;
            s32WaitRealFrameTime = IPCamApplication.getInstance().getDvrPlaybackTime() + seekBar.getProgress();
            mHandler.onLoadStart();

            new HuntStreamManager.PlaybackCgiTask(mManager.setPlayback(strEventTimeForCgi)).start();
            new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate)).start();

            mManager.flushBuffer();
            mShowRate.setText("1x");
            mManager.setPlayStatus(true);

            StateListDrawable stateList = new StateListDrawable();
            stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_pressed));
            stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.pause_playback_up));
            mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);

            stopPBFlag = false;
            PlayerStatus = true;
            isRFState = false;
        }
    };

    /**
     * Runs once for each accepted frame. It maps the frame time to seconds since the clip start;
     * with an anchor of 1000 and a length of 60, a frame at 1030 sets progress to 30.
     */
    private Runnable seekBarRunnable = new Runnable() {
        @Override
        public void run() {
            int UseRelaseEventTime = 10;
            // The anchor is taken from the application's playback start time, not from the first
            // frame's own time.
            if (mImageTimeFirst == 0)
                mImageTimeFirst = IPCamApplication.getInstance().getDvrPlaybackTime();
            // After onPause clears the length, the first run only restores it (as onCreate sets
            // it) and leaves the bar where it is.
            if (EventTimeLength == 0) {
                if (playBackType == 1) {
                    EventTimeLength = enterFromPush ? UseRelaseEventTime : IPCamApplication.getInstance().getRecordLength();
                } else if (playBackType == 0) {
                    EventTimeLength = playbackTimeSelect(playbackTime);
                }
            } else {
                // Past the end by at most 10 seconds, for example a gap of 65 with a length of 60,
                // forward playback is auto-paused once. A gap of 75 falls outside every branch and
                // changes nothing.
                TimeGap = (int) (mImageTime - mImageTimeFirst);
                if (TimeGap <= EventTimeLength && TimeGap >= 0) {
                    if (!userTouching) {
                        mDvr_PlayerProgressSeekBar.setProgress(TimeGap);
                    }
                } else if (TimeGap > EventTimeLength && TimeGap <= EventTimeLength + UseRelaseEventTime) {
                    // The flags make this pause happen only once, and never while rewinding, where
                    // only a negative gap counts.
                    if (!stopPBFlag && !isRFState) {
                        stopPBFlag = true;
                        PlayerStatus = false;
                        new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Pause, null)).start();
                        mManager.setPlayStatus(false);
                        mManager.flushBuffer();
                        StateListDrawable stateList = new StateListDrawable();
                        stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_pressed));
                        stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_up));
                        mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
                    }
                } else if (TimeGap < 0 && isRFState && !stopPBFlag) {
                    stopPBFlag = true;
                    PlayerStatus = false;
                    new HuntStreamManager.PlaybackCgiTask(mManager.configPlayback(Parameters.PlaybackStatus.Pause, null)).start();
                    mManager.setPlayStatus(false);
                    mManager.flushBuffer();
                    StateListDrawable stateList = new StateListDrawable();
                    stateList.addState(new int[]{android.R.attr.state_pressed}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_pressed));
                    stateList.addState(new int[]{}, DvrPlaybackView.this.getResources().getDrawable(R.drawable.playback_up));
                    mDvr_PlayerPlayPauseButton.setImageDrawable(stateList);
                }
            }
        }
    };

    /**
     * Watchdog loop that wakes once per second. When more than 5 checks in a row see no new
     * accepted frame, it shows the video-loss image and starts counting again.
     */
    public class ReceiveFrameMonitor implements Runnable {
        private volatile boolean isThreadRunning = true;

        public void stopThread() {
            isThreadRunning = false;
        }

        @Override
        public void run() {
            // The volatile flag lets stopThread, called from onPause on the UI thread, end the
            // loop at its next check.
            while (isThreadRunning) {
                if (channelCounter == preChannelCounter) {
                    dataNoChangeCounter++;
                } else {
                    dataNoChangeCounter = 0;
                }

                // The count must exceed 5, so the image appears after about six seconds without
                // frames and again every six seconds while frames stay absent.
                if (dataNoChangeCounter > 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap imageBitmapforVideoLoss = BitmapFactory.decodeResource(DvrPlaybackView.this.getResources(), R.drawable.v_loss);
                            mScreen.setImage(imageBitmapforVideoLoss);
                        }
                    });

                    dataNoChangeCounter = 0;
                }

                preChannelCounter = channelCounter;
                // An interrupt or other error during the sleep ends the monitor for good.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Turns a time in seconds since the epoch into a yyMMddHHmmss string in UTC with a zero-based
     * month. A December time first formats with month "12" and comes out as "11".
     */
    public String convertToCGITimeFormat(Integer timestamp) {
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyMMddHHmmss", Locale.TAIWAN);
        simpleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        String timeString = simpleFormatter.format(calendar.getTime());
        int MM_int = Integer.valueOf(timeString.substring(2, 4)) - 1;
        String month = String.valueOf(MM_int);
        // A month of 0 to 9 gets a leading zero, so the string always keeps its 12 characters.
        if (MM_int < 10) {
            timeString = timeString.substring(0, 2) + "0" + month + timeString.substring(4);
        } else {
            timeString = timeString.substring(0, 2) + month + timeString.substring(4);
        }
        return timeString;
    }

    /**
     * Maps a list index to a clip length in seconds: 0 to 4 give 60 to 300 in steps of 60, 5 gives
     * 600, 6 gives 900, 7 gives 1800 and 8 gives 3600. Any other index, such as the intent default
     * of -1, falls back to 60.
     */
    private int playbackTimeSelect(int PlaybackSelect) {
        int playbackTime = 60;
        switch (PlaybackSelect) {
            case 0:
                playbackTime = (PlaybackSelect + 1) * 60; //60 秒
                break;
            case 1:
                playbackTime = (PlaybackSelect + 1) * 60; //120 秒
                break;
            case 2:
                playbackTime = (PlaybackSelect + 1) * 60;//180 秒
                break;
            case 3:
                playbackTime = (PlaybackSelect + 1) * 60;//240 秒
                break;
            case 4:
                playbackTime = (PlaybackSelect + 1) * 60;//300 秒
                break;
            case 5:
                playbackTime = 10 * 60;//600 秒
                break;
            case 6:
                playbackTime = 15 * 60;//900 秒
                break;
            case 7:
                playbackTime = 30 * 60;//1800秒
                break;
            case 8:
                playbackTime = 60 * 60;//3600秒
                break;
        }
        return playbackTime;
    }

}
