/*
 * Shows one still image from a live camera view or from playback, and lets the user save it as a
 * JPEG in a chosen directory. For live view, LoadSnapshotAsync pulls a bitmap from the live view
 * on a background thread. For playback, the shared player is asked on a new thread and answers
 * through ImageCallback, which posts the bitmap to the UI thread. Both paths store the result in
 * mSnapshot, which the save handler reads. The first load starts when the window first gains
 * focus, and the save, refresh and path buttons are detached while a load runs.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.ffmpeg.PlaybackImageCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements PlaybackImageCallback so the playback player can hand frames back to this dialog.
 */
public class SnapshotDialog extends Dialog implements PlaybackImageCallback {
    private Context mContext;
    private Bitmap mSnapshot;
    private IPCamController mIPCam;
    private NodeLiveView mIPCamImage;
    private ImageView mSnapshotImage;
    private EditText mSnapshotFilename;
    private TextView mSnapshotPath;
    private ImageButton mSnapshotPathSelect;
    private ImageButton mSnapshotSave;
    private ImageButton mSnapshotRefresh;
    private ImageButton mSnapshotDiscard;
    /**
     * Guards the one-time initial load in onWindowFocusChanged, so later focus changes leave the
     * image alone.
     */
    private boolean firstTime = true;
    private boolean isPlayback = false;
    /**
     * Static, so every instance shares the player set by setplaybackImgeRefresh. It stays null
     * until that call, and a playback refresh does nothing while it is null.
     */
    private static FfmpegImageViewPlayer mPlayer;
    /**
     * Created when the dialog is constructed and bound to that thread's looper, so runnables
     * posted from player callbacks run there.
     */
    private Handler mHandler = new Handler();

    public SnapshotDialog(Context context, IPCamController ipCam, Bitmap snapshot, boolean playback) {
        super(context);
        mContext = context;
        mIPCam = ipCam;
        mSnapshot = snapshot;
        isPlayback = playback;
    }

    /**
     * Live-view variant: no bitmap is given, so the image is fetched from the view when the first
     * load runs.
     */
    public SnapshotDialog(Context context, IPCamController ipCam, NodeLiveView liveView, boolean playback) {
        super(context);
        mContext = context;
        mIPCam = ipCam;
        mIPCamImage = liveView;
        isPlayback = playback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.snapshot_dialog);

        mSnapshotImage = findViewById(R.id.snapshot_dialog_snapshot);
        mSnapshotFilename = findViewById(R.id.snapshot_dialog_filename);
        mSnapshotPath = findViewById(R.id.snapshot_dialog_path);
        mSnapshotPathSelect = findViewById(R.id.snapshot_dialog_path_select);
        mSnapshotSave = findViewById(R.id.snapshot_dialog_save);
        mSnapshotRefresh = findViewById(R.id.snapshot_dialog_refresh);
        mSnapshotDiscard = findViewById(R.id.snapshot_dialog_discard);
        mSnapshotPathSelect.setOnClickListener(LookUpPath);
        String defaultPath = IPCamApplication.getSnapshotDefaultPath(mContext);
        String currentFilename;
        // Builds the default name as timestamp_site_IPcam_snapshot.jpg, using the word PlayBack
        // for the site part when no camera controller is given. The year-first timestamp down to
        // seconds makes names sort by capture time.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.TAIWAN);
        if (mIPCam != null) {
            currentFilename = dateFormat.format(date) + "_" + mIPCam.getSite().getName() + "_IPcam_snapshot.jpg";
        } else {
            currentFilename = dateFormat.format(date) + "_" + "PlayBack" + "_IPcam_snapshot.jpg";
        }

        mSnapshotPath.setText(defaultPath);
        mSnapshotFilename.setText(currentFilename);
        // The name field is not focusable, so the generated name is the one a save uses.
        mSnapshotFilename.setFocusable(false);

        mSnapshotSave.setOnClickListener(saveSnapshot);
        mSnapshotRefresh.setOnClickListener(refreshSnapshot);
        mSnapshotDiscard.setOnClickListener(leaveDialog);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus gain means the window is on screen, so the loading image set in
        // onPreExecute is visible. firstTime is cleared before starting, so a repeated focus event
        // cannot start a second load.
        if (hasFocus && firstTime) {
            firstTime = false;
            new LoadSnapshotAsync(mSnapshot).execute();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Must be called before a playback refresh; the player is kept for all dialogs until it is
     * replaced.
     */
    public static void setplaybackImgeRefresh(FfmpegImageViewPlayer player) {
        mPlayer = player;
    }

    /**
     * Runs the request on a new thread to keep the player's work off the UI thread; the frame
     * comes back through ImageCallback.
     */
    public void getPlayBacckImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mPlayer.GetPlaybackImage(SnapshotDialog.this);
            }
        }).start();
    }

    /**
     * Re-attaches the listeners removed by deactivateButtons. The discard button is never
     * detached, so the dialog can be closed during a load.
     */
    private void activateButtons() {
        mSnapshotSave.setOnClickListener(saveSnapshot);
        mSnapshotRefresh.setOnClickListener(refreshSnapshot);
        mSnapshotPathSelect.setOnClickListener(LookUpPath);
    }

    private void deactivateButtons() {
        mSnapshotSave.setOnClickListener(null);
        mSnapshotRefresh.setOnClickListener(null);
        mSnapshotPathSelect.setOnClickListener(null);
    }

    private View.OnClickListener saveSnapshot = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            // The target is the text of the path field joined by a slash to the text of the file
            // name field.
            String filePath = mSnapshotPath.getText().toString() + "/" + mSnapshotFilename.getText().toString();
            if (mSnapshot == null) {// no frame yet
                Toast.makeText(mContext, R.string.snapshot_save_error, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                fos = new FileOutputStream(filePath);
                bos = new BufferedOutputStream(fos);
                // Encodes as JPEG at quality 80 out of 100. The stream is flushed and closed
                // before the success toast, so the file is complete when the media scanner reads
                // it.
                mSnapshot.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();

                String toast = mContext.getString(R.string.snapshot_saved_in) + " " + filePath;
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                // The media scanner indexes the saved file through a connection of its own.
                MediaScannerConnection.scanFile(mContext, new String[] {filePath}, null, null);
                dismiss();
            } catch (FileNotFoundException e) {
                String toast = mContext.getString(R.string.snapshot_save_error) + ", " + mContext.getString(R.string.please_check_path);
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (IOException e) {
                String toast = mContext.getString(R.string.snapshot_save_error) + ", " + mContext.getString(R.string.io_error);
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In playback mode a refresh asks the player for a new frame. In live mode it reruns
            // the async load, which fetches a fresh image from the live view.
            if (isPlayback) {
                if (mPlayer != null)
                    getPlayBacckImage();
            } else {
                new LoadSnapshotAsync(mSnapshot).execute();
            }
        }
    };

    private View.OnClickListener leaveDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener LookUpPath = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the picker at the currently shown path. ModifyCurrentPath writes the chosen
            // directory back into the path field, which the next save uses.
            new PickDirectoryDialog(mContext, mSnapshotPath.getText().toString(), ModifyCurrentPath).show();
        }
    };

    private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback() {
        @Override
        public void onSelected(File selectedDirectory) {
            mSnapshotPath.setText(selectedDirectory.getAbsolutePath());
        }
    };

    @Override
    public void ImageCallback(Bitmap snapshot) {
        mSnapshot = snapshot;
        mHandler.post(setPlaybackImage);
    }

    private Runnable setPlaybackImage = new Runnable() {
        @Override
        public void run() {
            mSnapshotImage.setImageBitmap(mSnapshot);
        }
    };

    /**
     * Shows a loading image and detaches the buttons, fetches the bitmap in the background, then
     * shows it, stores it in mSnapshot and re-attaches the buttons.
     */
    private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
        Bitmap snapshot;

        public LoadSnapshotAsync(Bitmap snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        protected void onPreExecute() {
            mSnapshotImage.setImageResource(R.drawable.loading);
            deactivateButtons();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            // In playback mode there is no live source, so the current mSnapshot (from the
            // constructor or the last ImageCallback) is shown again. Otherwise the live view
            // supplies the image. In both cases the constructor argument is replaced here.
            if (isPlayback) {
                snapshot = mSnapshot;
            } else snapshot = mIPCamImage.getImage();

            return snapshot;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mSnapshotImage.setImageBitmap(result);
            // Storing the result here makes it the bitmap that a later save writes.
            mSnapshot = result;
            activateButtons();
            super.onPostExecute(result);
        }
    }
}
