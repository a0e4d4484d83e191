/*
 * Shows a camera snapshot from the given IPCamController in an untitled dialog. The first gain of
 * window focus loads one snapshot, the refresh button loads another, and the discard button
 * dismisses the dialog. Each load runs in LoadSnapshotAsync: the loading image is shown and the
 * refresh listener removed until the result arrives, so that button cannot start overlapping
 * loads.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;

public class TestConnectDialog extends Dialog {

	/**
	 * Ensures only the first focus gain starts a load; later focus changes, such as after another
	 * window closes, do nothing.
	 */
	private boolean firstTime = true;
	private ImageButton mSnapshotRefresh, mSnapshotDiscard;
	private ImageView mSnapshotImage;
	private IPCamController mIPCam;
	private Bitmap mSnapshot;
	private Context mContext;

	public TestConnectDialog(Context context,IPCamController IPCam) {
		super(context);
		mContext = context;
		mIPCam = IPCam;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.site_test_dialog);
		
		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);
		
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new LoadSnapshotAsync().execute();
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Loading on focus instead of in onCreate waits until the dialog is on screen.
		if (firstTime == true && hasFocus == true) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			mSnapshotRefresh.setOnClickListener(null);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs on the AsyncTask background thread, keeping the camera probes and fetch off the UI
			// thread.
			mIPCam.connect();
			return mIPCam.updateAndGetSnapShot();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mSnapshotImage.setImageBitmap(result);
			// onPostExecute runs on the UI thread, so the image and listener can be set here; a
			// null result clears the image.
			mSnapshot = result;
			mSnapshotRefresh.setOnClickListener(refreshSnapshot);
			super.onPostExecute(result);
		}
	}

}
