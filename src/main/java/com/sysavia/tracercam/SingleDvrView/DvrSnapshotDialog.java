/*
 * A dialog that previews one DVR frame, proposes a time-stamped file name in the default snapshot
 * folder and saves the frame as a JPEG. The frame comes in through the constructor and can be
 * replaced by Refresh, which reads the playback or live snapshot depending on isPlayback. Each
 * image update is posted through mHandler as the setPlaybackImage runnable, first when the window
 * gains focus and then after each refresh. Save writes to the folder shown in the path field,
 * which the directory picker can change, and closes the dialog only when the write succeeds.
 */
package com.sysavia.tracercam.SingleDvrView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.utils.PickDirectoryDialog.PickDirectoryCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DvrSnapshotDialog extends Dialog{
	private Context mContext;
	private DvrController mDvr;
	/**
	 * May be null, either passed in that way or returned so by a refresh; save refuses a null
	 * frame and the preview falls back to the loading image.
	 */
	private Bitmap mSnapshot;
	/**
	 * Zero-based; the file name shows it plus one, so channel 0 is written as CH1.
	 */
	private int mChannel;
	
	private ImageView mSnapshotImage;
	private EditText mSnapshotFilename;
	private TextView mSnapshotPath;
	private ImageButton mSnapshotPathSelect,mSnapshotSave,mSnapshotRefresh,mSnapshotDiscard;
	
	/**
	 * Keeps the preview from being set again on later focus changes, such as returning from the
	 * directory picker.
	 */
	private boolean firstTime = true;	
	private boolean isPlayback = false;

	private Handler mHandler = new Handler();
	
	private View.OnClickListener saveSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The path and name are read at click time, so edits made through the picker since the
			// dialog opened are used.
			String state,path = mSnapshotPath.getText().toString();
			String fullFilename = path + "/" + mSnapshotFilename.getText().toString();
			if (mSnapshot == null) {// no frame yet
				Toast.makeText(mContext, R.string.snapshot_save_error, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
			    FileOutputStream fileOutputStream = new FileOutputStream(fullFilename);
			    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);	 
			    try {
			        // Quality 80 on the 0 to 100 JPEG scale; the result of compress is not
			        // checked, so only thrown exceptions count as failure.
			        mSnapshot.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	                bos.flush();
	                bos.close();
			    } finally {
			        // Runs even when compress or flush throws, so the file handle is released on
			        // the error path as well.
			        fileOutputStream.close();
			    }
	            state = mContext.getString(R.string.snapshot_saved_in) + " " + fullFilename;
	            // Scanning adds the new file to the media store, through a connection of its own.
	            MediaScannerConnection.scanFile(mContext, new String[] {fullFilename}, null, null);
	            // Dismissing only here keeps the dialog open after any failure, so the user can
	            // pick another folder and retry.
	            DvrSnapshotDialog.this.dismiss();
	        } catch (FileNotFoundException e) {
	        	state = mContext.getString(R.string.snapshot_save_error) + ", " +
	        			mContext.getString(R.string.please_check_path);
	            e.printStackTrace();
	        } catch (IOException e) {
	        	state = mContext.getString(R.string.snapshot_save_error) + ", " +
	        			mContext.getString(R.string.io_error);
	            e.printStackTrace();
	        }
			
			// Reached on success and on both caught failures, so exactly one toast reports the
			// outcome.
			Toast.makeText(mContext, state, Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The getters are static, so a refresh takes whatever frame the playback or live view
			// holds now, not one tied to this dialog's channel.
			if (isPlayback)
				mSnapshot = DvrPlaybackView.getPlaybackSnapshot();
			else
				mSnapshot = NodeLiveView.getLiveSnapshot();
			
			mHandler.post(setPlaybackImage);
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DvrSnapshotDialog.this.dismiss();
		}
	};
	
	private View.OnClickListener LookUpPath = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
            // The picker opens at the folder currently shown and reports the chosen folder back
            // through ModifyCurrentPath.
            PickDirectoryDialog pathFinder = new PickDirectoryDialog(
            		mContext, mSnapshotPath.getText().toString(), ModifyCurrentPath);
            pathFinder.show();
		}
	};
	
	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback() {
		@Override
		public void onSelected(File dir) {
			mSnapshotPath.setText(dir.getAbsolutePath());
		}
	};
	
	// Shows the current snapshot, or a loading image if there is none yet
	private Runnable setPlaybackImage = new Runnable() {
		@Override
		public void run() {
			if (mSnapshot != null)
				mSnapshotImage.setImageBitmap(mSnapshot);
			else
				mSnapshotImage.setImageResource(R.drawable.loading);
		}
	};
	
	/** Constructor */
	public DvrSnapshotDialog(Context context,DvrController node,
			int channel, Bitmap snapshot,
			boolean isPlayback) {
		super(context);
		
		mContext = context;
		mDvr = node;
		mChannel = channel;
		mSnapshot = snapshot;
		this.isPlayback = isPlayback;
	}
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Must come before setContentView; requesting a window feature after content is set
		 // throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.snapshot_dialog);
		
		 mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		 mSnapshotFilename = (EditText) findViewById(R.id.snapshot_dialog_filename);
		 mSnapshotPath = (TextView) findViewById(R.id.snapshot_dialog_path);
		 mSnapshotPathSelect = (ImageButton) findViewById(R.id.snapshot_dialog_path_select);
		 mSnapshotSave = (ImageButton) findViewById(R.id.snapshot_dialog_save);
		 mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		 mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);
		 
		 mSnapshotPathSelect.setOnClickListener(LookUpPath);
			
		 String baseFolder = IPCamApplication.getSnapshotDefaultPath(mContext);
		 Date date = new Date(System.currentTimeMillis());
		 String format = "yyyy-MM-dd-HH-mm-ss";
		 SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.TAIWAN);
		 // For a site named Gate and channel 2 this gives the formatted time, then
		 // _Gate_CH3_snapshot.jpg.
		 String filename = sdf.format(date) + "_" + mDvr.getSite().getName() + 
					"_CH" + Integer.toString(mChannel+1) +
					"_snapshot.jpg";
			
		 mSnapshotPath.setText(baseFolder);
		 mSnapshotFilename.setText(filename);
		 // The proposed name cannot take focus, so it cannot be typed over.
		 mSnapshotFilename.setFocusable(false);
		 
		 mSnapshotSave.setOnClickListener(saveSnapshot);
		 mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		 mSnapshotDiscard.setOnClickListener(leaveDialog);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// The first time the window gains focus, the preview is shown once the dialog is on
		// screen.
		if (hasFocus && firstTime){
			firstTime = false;
			mHandler.post(setPlaybackImage);
		}
		super.onWindowFocusChanged(hasFocus);
    }
	
	private void activateButtons() {
		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
		
		return;
	}
	
	private void deactivateButtons() {
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
		
		return;
	}
}
