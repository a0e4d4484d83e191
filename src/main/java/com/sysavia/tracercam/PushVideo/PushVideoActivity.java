/*
 * Plays one pushed video clip, chosen by the extras of the intent that opens the activity.
 * onCreate wires the controls and then reads either a direct "uri" or a JSON "message". For a
 * message about a non-IP-cam node, the activity stores channel, DVR and start time on the
 * application singleton and hands over to DvrPlaybackView. For an IP cam, a background thread asks
 * the site for the clip, and setUrl then creates the player, downloads the clip into the cache and
 * plays that local copy. Views are reached from other threads through mHandler posts of updateUi,
 * updateProgress, playLocalFile and similar runnables.
 */
package com.sysavia.tracercam.PushVideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.ffmpeg.PlaybackImageCallback;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.LiveView.NodePlayBackView;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SnapshotDialog;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlaybackImageCallback so that the snapshot requested in getPlayBackImage comes back
 * through ImageCallback.
 */
public class PushVideoActivity extends AppCompatActivity implements PlaybackImageCallback {

    /**
     * Created anew in setUrl and null until then, so the click listeners check it before use.
     */
    private FfmpegImageViewPlayer mPlayer;
    /**
     * Renders the player's frames once setUrl binds it, is resized on each orientation change, and
     * carries the digital-zoom touch handling.
     */
    private NodePlayBackView mImageView;
    private ImageView mPlayerView;
    private LinearLayout mBottomLayout;
    /**
     * Set to null whenever it is dismissed, so a null check means "not showing"; setUrl,
     * showWarning, processMessage and the player listener each rely on that.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run
     * there; background threads and player callbacks reach views this way.
     */
    private Handler mHandler = new Handler();
    private TextView mVideoTime;
    private String mUrl;
    /**
     * Assigned by DownloadAviFile only after the whole clip is written; playLocalFile does nothing
     * while it is null.
     */
    private File mFile;
    /**
     * Static so that setShowActionBar, which has no instance, can tell whether toggling is
     * allowed; onConfigurationChanged keeps it current.
     */
    public static boolean isLandscape = false;
    /**
     * Static copy of this activity's bar, assigned in onCreate for setShowActionBar;
     * onConfigurationChanged uses its own local instead.
     */
    public static ActionBar actionBar;
    /**
     * Starts false by Java default and is flipped only by setShowActionBar.
     */
    public static boolean isActionBarShow;
    private SeekBar mPlayerProgressSeekBar;
    private TextView mPlayerProgressTextView;
    private TextView mPlayerDurationTextView;
    private ImageButton mPlayerPlayPauseButton;
    /**
     * Buttons with a "Lands" suffix mirror the portrait controls and share their listeners;
     * onConfigurationChanged shows the play/pause and replay ones only in landscape.
     */
    private ImageButton mPlayerPlayPauseLandsButton;
    private ImageButton mPlayerPlayForwardButtonrd;
    private ImageButton mPlayerPlayRewindButton;
    private ImageButton mPlayerForwardLandsButton;
    private ImageButton mPlayerRewindLandsButton;
    private ImageButton mPlayerReplayButton;
    private ImageButton mPlayerReplayLandsButton;
    private TextView mNodeName;
    /**
     * Latest snapshot from ImageCallback, read on the main thread by setPlaybackImage.
     */
    private Bitmap playbackImage;
    private ImageButton playback_snapshot;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        ActionBar actionBar = getSupportActionBar();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            actionBar.hide();
            mNodeName.setVisibility(View.GONE);
            mVideoTime.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
            mPlayerPlayPauseLandsButton.setVisibility(View.VISIBLE);
            mPlayerReplayLandsButton.setVisibility(View.VISIBLE);
            isLandscape = true;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            actionBar.show();
            mNodeName.setVisibility(View.VISIBLE);
            mVideoTime.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
            mPlayerPlayPauseLandsButton.setVisibility(View.GONE);
            mPlayerReplayLandsButton.setVisibility(View.GONE);
            mPlayerForwardLandsButton.setVisibility(View.GONE);
            mPlayerRewindLandsButton.setVisibility(View.GONE);
            isLandscape = false;
        }
        // The image view is told to resize only after the bars have been shown or hidden, so it
        // sees the new layout.
        mImageView.resize();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_video);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        mImageView = (NodePlayBackView) findViewById(R.id.ipcam_single_playback_image);
        if (mPlayer != null) {
            mPlayer.setView(mPlayerView);
            getPlayBackImage();
        }
        mNodeName = (TextView) this.findViewById(R.id.push_video_label);
        mVideoTime = (TextView) this.findViewById(R.id.push_video_time);
        mPlayerProgressSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);
        mPlayerProgressTextView = (TextView) findViewById(R.id.video_progress);
        mPlayerDurationTextView = (TextView) findViewById(R.id.video_duration);
        mPlayerPlayPauseButton = (ImageButton) this
                .findViewById(R.id.player_play_pause_button);
        mPlayerPlayPauseLandsButton = (ImageButton) this.findViewById(R.id.player_play_pause_button_lands);

        mPlayerPlayForwardButtonrd = (ImageButton) this.findViewById(R.id.player_play_forward_button);
        mPlayerForwardLandsButton = (ImageButton) this.findViewById(R.id.player_play_forward_button_lands);
        mPlayerPlayRewindButton = (ImageButton) this.findViewById(R.id.player_play_rewind_button);
        mPlayerRewindLandsButton = (ImageButton) this.findViewById(R.id.player_play_rewind_button_lands);

        // Each portrait and landscape pair shares one listener, so either button does the same
        // thing.
        mPlayerPlayPauseButton.setOnClickListener(playPauseListener);
        mPlayerPlayPauseLandsButton.setOnClickListener(playPauseListener);

        mPlayerPlayForwardButtonrd.setOnClickListener(playForwardListener);
        mPlayerForwardLandsButton.setOnClickListener(playForwardListener);
        mPlayerPlayRewindButton.setOnClickListener(playRewindListener);
        mPlayerRewindLandsButton.setOnClickListener(playRewindListener);

        mPlayerReplayButton = (ImageButton) this.findViewById(R.id.player_replay_button);
        mPlayerReplayLandsButton = (ImageButton) this.findViewById(R.id.player_replay_button_lands);
        mPlayerReplayButton.setOnClickListener(replayListener);
        mPlayerReplayLandsButton.setOnClickListener(replayListener);
        //playbackSnapshotListener
        playback_snapshot = (ImageButton) findViewById(R.id.playback_snapshot);
        playback_snapshot.setOnClickListener(playbackSnapshotListener);

        // Shown before any source is known; showWarning, the player's first update or error, and
        // the hand-off to DVR playback each dismiss it.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", "Loading");
        }
        mPlayerProgressSeekBar.setEnabled(true);
        if (mPlayerProgressSeekBar != null) {
            mPlayerProgressSeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The bar's max and progress are both set from onProgress, so this
                            // value is in the units that callback reports, which it formats as
                            // seconds.
                            int progress = seekBar.getProgress();
                            LogUtil.e("onStopTrackingTouch " + progress);
                            if (mPlayer != null) {
                                mPlayer.seekTo(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            LogUtil.e("onStartTrackingTouch");
                        }

                        // Left empty, so dragging only moves the thumb; the seek happens when the
                        // touch is released.
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {

                        }
                    });
        }

        // Applies the current orientation's layout by hand, since the system calls
        // onConfigurationChanged only when the configuration changes.
        onConfigurationChanged(getResources().getConfiguration());
        // A "uri" extra plays that address with the given node name and time; otherwise a
        // "message" extra is parsed. With neither, the loading dialog stays up and nothing plays.
        String uri = getIntent().getStringExtra("uri");
        if (uri != null) {
            mNodeName.setText(getIntent().getStringExtra("nodeName"));
            mVideoTime.setText(getIntent().getStringExtra("videoTime"));
            setUrl(uri);
        } else {
            String message = getIntent().getStringExtra("message");
            if (message != null) {
                processMessage(message);
            }
        }
    }

    /**
     * Runs the player's snapshot request on a new thread; the bitmap arrives through
     * ImageCallback. While mPlayer is null the thread ends at once and no dialog appears.
     */
    public void getPlayBackImage() {

        Thread mPlaybackImage = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.GetPlaybackImage(PushVideoActivity.this);
                }
            }
        });
        mPlaybackImage.start();
    }

    /**
     * Adds a layout listener that reinstalls the image view's touch handling after each layout
     * pass; it is called when the player first reports playing, and every call adds one more
     * listener.
     */
    public void setDigitZoomOn() {
        if (mImageView != null) {
            mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mImageView.setOnTouch();
                }
            });
        }
    }

    /**
     * Clears the image view's touch handling through resetOnTouch.
     */
    public void setDigitZoomOff() {
        if (mImageView != null) {
            mImageView.resetOnTouch();
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the player free its resources before the activity is destroyed.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String message = intent.getStringExtra("message");
    }

    /**
     * Looks up the node by "mac" and takes one of three paths: an unknown node gets an alert, a
     * non-IP-cam node is handed over to DVR playback, and an IP cam has its clip fetched on a
     * background thread.
     */
    private void processMessage(String message) {
        try {
            // The message must carry "time" and "mac". If either is missing, the outer catch logs
            // and shows a warning.
            final JSONObject messageInJson = new JSONObject(message);
            final String time = messageInJson.getString("time");
            mVideoTime.setText(time);
            final String mac = messageInJson.getString("mac");
            IPCamPool ipcamPool = IPCamApplication.getInstance()
                    .getIPCamPool();
            final NodeController node = ipcamPool.getNodeByMac(mac);
            if (node != null) {
                // Non-IP-cam nodes are not played here; their channel, DVR and start time go into
                // the application singleton and DvrPlaybackView opens instead.
                if (!node.getState().isIPCam) {
                    int tmpChn = -1;
                    // "ch" is read as text first, so an absent or empty value leaves -1, and
                    // optInt falls back to -1 for text that is not a number: "3" gives 3, while ""
                    // or "x" give -1.
                    String tmpChnStr = messageInJson.optString("ch");
                    if (tmpChnStr.length() > 0) {
                        tmpChn = messageInJson.optInt("ch", -1);
                    }
                    final int chn = tmpChn;

                    if (chn >= 0) {

                        // Dismissed here because this activity finishes right after starting the
                        // DVR view.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        IPCamApplication.getInstance().setChannelSelected(chn);

                        // The push "time" string is read as UTC wall-clock time in this exact
                        // pattern; any other layout ends in a warning.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.TAIWAN);
                        simpleDateFormat.setTimeZone(TimeZone
                                .getTimeZone("UTC"));
                        Date d = null;
                        try {
                            d = simpleDateFormat.parse(time);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (d == null) {
                            showWarning(getString(R.string.alert_dialog_no_video));
                            return;
                        }
                        IPCamApplication.getInstance()
                                .setDvrSelected(ipcamPool.getDvrSnById(node.getSite().getId()));
                        // Stored as whole seconds since the epoch, so "1970-01-01 00:01:40" parses
                        // to 100000 ms and is stored as 100; the end time is set to 0 next to it.
                        IPCamApplication.getInstance().setDvrPlaybackTime(
                                (int) (d.getTime() / 1000));
                        IPCamApplication.getInstance()
                                .setDvrPlaybackEndTime(0);
                        Intent intent = new Intent(PushVideoActivity.this,
                                DvrPlaybackView.class);
                        intent.putExtra("PlayBackType", 1);
                        PushVideoActivity.this.startActivity(intent);
                        // Finishing removes this activity from the back stack once the DVR view
                        // starts.
                        PushVideoActivity.this.finish();
                    } else {
                        // A missing or negative channel ends here; any key event on the alert
                        // finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                PushVideoActivity.this);
                        builder.setMessage("Channel number is error!");
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                PushVideoActivity.this.finish();
                                return false;
                            }
                        });
                        builder.show();
                    }
                } else {
                    // For IP cams the push-path request runs on its own thread. Every outcome,
                    // including a missing "push" key or a failed request, ends in either a posted
                    // setUrl or a posted warning.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                int tmpChn = -1;
                                String tmpChnStr = messageInJson.optString("ch");
                                if (tmpChnStr.length() > 0) {
                                    // Unlike the DVR branch, this uses Integer.parseInt, so text
                                    // that is not a number throws and lands in the catch-all
                                    // warning below.
                                    tmpChn = Integer.parseInt(tmpChnStr);
                                }
                                int chn = tmpChn;
                                String path = messageInJson.getString("push");
                                final String pushPathApi;
                                final String label;
                                // With a channel, the label joins site and channel name, such as
                                // "Lobby - Cam 2"; without one it is just the site name.
                                if (chn >= 0) {
                                    pushPathApi = node.getSite().getPushPathApi(path, chn);
                                    label = node.getSite().getName()
                                            + " - " +
                                            node.getSite().getChannelName(
                                                    chn);
                                } else {
                                    pushPathApi = node.getSite().getPushPathApi(path);
                                    label = node.getSite().getName();
                                }
                                // Posted because this code runs off the main thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mNodeName.setText(label);
                                    }
                                });
                                // The reply uses angle brackets where JSON needs quotes, so a
                                // reply like {<video>:<clip.avi>} becomes {"video":"clip.avi"}
                                // before parsing.
                                String data = UrlUtil.getString(pushPathApi);
                                data = data.replace("<", "\"").replace(">",
                                        "\"");
                                JSONObject json = new JSONObject(data);
                                String video = json.getString("video");
                                // Four reply values, matched case-insensitively, each get their
                                // own warning: "NONE", "search fail", "Invalid video" and "time
                                // out". Any other value is taken as a clip name.
                                if (video == null || video.equalsIgnoreCase("NONE")) {
                                    String message = getString(R.string.alert_dialog_no_video);
                                    showWarning(message);
                                    return;
                                } else if (video
                                        .equalsIgnoreCase("search fail")) {
                                    String message = getString(R.string.alert_dialog_push_search_fail);
                                    showWarning(message);
                                    return;
                                } else if (video.equalsIgnoreCase("Invalid video")) {
                                    String message = getString(R.string.alert_dialog_push_avi_error);
                                    showWarning(message);
                                    return;
                                } else if (video.equalsIgnoreCase("time out")) {
                                    String message = getString(R.string.alert_dialog_push_time_out);
                                    showWarning(message);
                                    return;
                                } else {
                                    // The site turns the clip name into a download address, and
                                    // setUrl is posted so it runs on the main thread, where it may
                                    // show the dialog.
                                    final String videoPathApi = node.getSite().getPushVideoApi(video);
                                    LogUtil.e("Video Path: " + videoPathApi);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setUrl(videoPathApi);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any exception on this thread, from parsing, the request or the
                                // reply, ends with the generic no-video warning; showWarning posts
                                // its work to mHandler, so calling it here is allowed.
                                String message = getString(R.string.alert_dialog_no_video);
                                showWarning(message);
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                // No node matches the MAC, so an alert is shown, and any key event on it finishes
                // the activity.
                String noNodeMessage = getString(R.string.alert_dialog_no_node);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PushVideoActivity.this);
                builder.setMessage(noNodeMessage);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        PushVideoActivity.this.finish();
                        return false;
                    }
                });
                builder.show();
            }
        } catch (JSONException e) {
            // Only failures on this thread land here; errors inside the IP-cam thread go to that
            // thread's own catch.
            e.printStackTrace();
            showWarning(getString(R.string.alert_dialog_no_video));
        }
    }

    /**
     * Creates a fresh player for url, attaches the listener that drives the dialog and controls,
     * binds the player to the image view and starts the download. Playback begins only when
     * DownloadAviFile posts playLocalFile. Must run on the main thread because it may show the
     * dialog.
     */
    private void setUrl(final String url) {
        mUrl = url;
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", "Loading");
        }
        mPlayer = new FfmpegImageViewPlayer(true);
        mPlayer.addListener(new SixMediaPlayerListener() {

            // Set the first time the player reports playing, so the dialog dismissal and zoom
            // setup run once per player.
            boolean prepared = false;

            @Override
            public void onError(SixMediaPlayerError errorCode, String message) {
                // On error only the dialog is removed; no warning is shown and the activity stays
                // open.
                LogUtil.e("Code " + errorCode.ordinal() + " : " + message);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }

            @Override
            public void onPlayerDestroy() {

            }

            @Override
            public void onProgress(final int progress, int cachedPercent,
                                   final int duration) {
                LogUtil.d("Progress " + progress + " " + cachedPercent + " "
                        + duration);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mPlayerProgressSeekBar != null) {
                            mPlayerProgressSeekBar.setMax(duration);
                            mPlayerProgressSeekBar.setProgress(progress);
                        }
                        if (mPlayerProgressTextView != null) {
                            int minute = progress / 60;
                            int seconds = progress % 60;
                            mPlayerProgressTextView.setText(String.format(
                                    "%02d:%02d", minute, seconds));
                        }
                        if (mPlayerDurationTextView != null) {
                            int minute = duration / 60;
                            int seconds = duration % 60;
                            mPlayerDurationTextView.setText(String.format(
                                    "%02d:%02d", minute, seconds));
                        }
                    }
                });
            }

            @Override
            public void onPlayerUpdate() {
                if (!prepared && mPlayer.isPlaying()) {
                    prepared = true;
                    LogUtil.e("Player Prepared");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        // Zoom is enabled only on the path where a dialog was still showing.
                        setDigitZoomOn();
                        mProgressDialog = null;
                    }
                }
                mHandler.post(updateUi);
            }

            @Override
            public void onPlayerComplete() {
                LogUtil.e("Player Completed");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar.getMax());
                    }
                });

                mHandler.post(updateUi);
            }

            @Override
            public void onVolume(int left, int right) {

            }
        });
        // Bound before the download starts, so the view already holds this player when playback
        // begins.
        mImageView.setImage(mPlayer);
        new DownloadAviFile(mUrl).start();
    }

    /**
     * May be called from any thread: it posts to the main thread, dismisses the loading dialog,
     * and shows an alert that finishes the activity on any key event.
     */
    private void showWarning(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PushVideoActivity.this);
                builder.setMessage(message);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        PushVideoActivity.this.finish();
                        return false;
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Copies the whole response into test.avi in the app's cache folder, replacing the file from
     * any earlier run. It then posts playLocalFile to the main thread.
     */
    private class DownloadAviFile extends Thread {
        private String mUrl;

        public DownloadAviFile(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            // A null stream means the request failed, so the warning is shown and no file is
            // written.
            InputStream inputStream = UrlUtil.getInputStream(mUrl);
            File file = new File(getCacheDir(), "test.avi");
            byte[] buffer = new byte[1024];
            if (inputStream == null) {
                showWarning(getString(R.string.alert_dialog_no_video));
                return;
            }
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                int count = 0;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((count = inputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                // Closed before mFile is published so the file is complete when playLocalFile
                // opens it; the second close in finally has no further effect.
                os.close();
                // Written on this thread and read on the main thread only after the post below.
                mFile = file;
                mHandler.post(playLocalFile);
            } catch (IOException e) {
                e.printStackTrace();
                showWarning(getString(R.string.alert_dialog_no_video));
            } finally {
                // Runs on both the success and IOException paths; the null-stream case has already
                // returned above.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            super.run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return true;
    }

    /**
     * Three states: a playing clip pauses, a paused one resumes, and anything else reloads the
     * local file through playLocalFile; updateUi then refreshes the icons.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else if (mPlayer.isPaused()) {
                mPlayer.resume();
            } else {
                mHandler.post(playLocalFile);
            }
            mHandler.post(updateUi);
        }
    };
    private View.OnClickListener playForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayer != null) {
                mPlayer.isPlaying();
            }
        }
    };
    private View.OnClickListener playRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayer != null) {
                mPlayer.isPlaying();
            }
        }
    };
    /**
     * Stops a playing or paused player and reloads the local file; both runnables go on one
     * handler queue, so the reload runs before the UI refresh.
     */
    private View.OnClickListener replayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying() || mPlayer.isPaused()) {
                mPlayer.stop();
            }
            mHandler.post(playLocalFile);
            mHandler.post(updateUi);
        }
    };
    /**
     * Requests a snapshot of the current playback, which ImageCallback then shows.
     */
    private View.OnClickListener playbackSnapshotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getPlayBackImage();
        }
    };

    /**
     * While the player is playing, this calls getProgress and reposts itself every second; once
     * the player reports completion it pins the seek bar to its max and stops.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.getProgress();
                mHandler.postDelayed(updateProgress, 1000);
            }else if (mPlayer.isCompleted()) {
                mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar.getMax());
            }
        }
    };

    /**
     * Cancels any pending updateProgress first so repeated calls never leave two polling chains,
     * restarts polling while playing, picks the pause icon while playing and the play icon
     * otherwise for both buttons, and disables play/pause while preparing.
     */
    private Runnable updateUi = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(updateProgress);
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mHandler.post(updateProgress);
                }
                if (mPlayer.isPlaying()) {
                    StateListDrawable d = new StateListDrawable();
                    d.addState(
                            new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(
                                    R.drawable.pause_playback_pressed));
                    d.addState(
                            new int[]{},
                            getResources().getDrawable(
                                    R.drawable.pause_playback_up));
                    mPlayerPlayPauseButton.setImageDrawable(d);
                    mPlayerPlayPauseLandsButton.setImageDrawable(d);
                } else {
                    StateListDrawable d = new StateListDrawable();
                    d.addState(
                            new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(
                                    R.drawable.playback_pressed));
                    d.addState(
                            new int[]{},
                            getResources().getDrawable(
                                    R.drawable.playback_up));
                    mPlayerPlayPauseButton.setImageDrawable(d);
                    mPlayerPlayPauseLandsButton.setImageDrawable(d);
                }
                if (mPlayer.isPreparing()) {
                    mPlayerPlayPauseButton.setEnabled(false);
                    mPlayerPlayPauseLandsButton.setEnabled(false);
                } else {
                    mPlayerPlayPauseButton.setEnabled(true);
                    mPlayerPlayPauseLandsButton.setEnabled(true);
                }
                mPlayerReplayButton.setEnabled(true);
                mPlayerReplayLandsButton.setEnabled(true);
            }
        }
    };

    /**
     * Points the current player at the downloaded file; before DownloadAviFile sets mFile this
     * does nothing.
     */
    private Runnable playLocalFile = new Runnable() {
        @Override
        public void run() {
            if (mFile != null) {
                mPlayer.setUri(mFile.getAbsolutePath());
            }
        }
    };
    /**
     * Shows the latest snapshot in a dialog and gives the current player to SnapshotDialog's
     * static refresh hook.
     */
    private Runnable setPlaybackImage = new Runnable() {
        @Override
        public void run() {
            SnapshotDialog snap = new SnapshotDialog(PushVideoActivity.this, null, playbackImage, true);
            snap.show();
            SnapshotDialog.setplaybackImgeRefresh(mPlayer);
        }
    };

    // Receives the snapshot taken from the playback and shows it in a dialog.
    @Override
    public void ImageCallback(Bitmap bitmap) {
        // A null bitmap is dropped, so a failed snapshot shows nothing.
        if(bitmap != null){
            playbackImage = bitmap;
            mHandler.post(setPlaybackImage);
        }
    }

    /**
     * Toggles the action bar only in landscape and does nothing in portrait; since isActionBarShow
     * starts false, the first landscape call shows the bar that onConfigurationChanged hid.
     */
    public static void setShowActionBar() {
        if (isLandscape) {
            if (isActionBarShow) {
                actionBar.hide();
                isActionBarShow = false;
            } else {
                actionBar.show();
                isActionBarShow = true;
            }
        }
    }
}
