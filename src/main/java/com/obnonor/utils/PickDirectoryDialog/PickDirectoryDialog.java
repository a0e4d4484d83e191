package com.obnonor.utils.PickDirectoryDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickDirectoryDialog extends Dialog {

	private static final String TAG = PickDirectoryDialog.class.getSimpleName();

	private Context mContext;

	private PickDirectoryCallback onSelectedCallback;
	/**
	 * mButtonSelected reports the current directory,
	 * mButtonDiscard dismisses the dialog,
	 * mDirectoryListView is list view for browsing and selecting,
	 * mDirectoryImageView is shown while the directory is being loaded,
	 * mDirectoryShow is the current path
	 */
	private ImageButton mButtonSelected, mButtonDiscard;
	private ListView mDirectoryListView;
	private TextView mDirectoryShow;
	private ImageView mDirectoryImageView;

	/**
	 * mCurrentDirectory is the current directory, or initial
	 * directory being passed through building dialog
	 * mSubDirectories is a list of current items inside this directory
	 */
	private File mCurrentDirectory;
	/**
	 * Shared with GetDirectoryAsync and with the adapter. Each load fills its own list in the
	 * background and it replaces this one on the UI thread when it is shown.
	 */
	private List<File> mSubDirectories = new ArrayList<File>();

	/**
	 * private class GetDirectoryAsync used to get the list of current
	 * files, implemented using Async
	 */
	private class GetDirectoryAsync extends AsyncTask<Void, Void, Void> {
		
		/**
		 * The directory this load lists, fixed at start so the shown path matches the listing even
		 * if mCurrentDirectory changes meanwhile.
		 */
		private File mCurrentPath;

		/**
		 * The entries found by this load, only touched by its background work until shown.
		 */
		private List<File> mFound = new ArrayList<File>();

		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			/**
			 * Making a local copy of the current path first. OnClick
			 * Listening of the selected button will be shut down while items
			 * are being fetched. ListView will be Invisible and the loading
			 * image will be shown on the dialog
			 */
			mCurrentPath = mCurrentDirectory;
			// Selection stays off until onPostExecute restores reportPathSelected.
			mButtonSelected.setOnClickListener(null);
			mDirectoryListView.setVisibility(View.INVISIBLE);
			mDirectoryImageView.setVisibility(View.VISIBLE);
			// The list view is hidden first because the old adapter still holds this list while it
			// is cleared.
			mSubDirectories.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			/**
			 * simple checking inside our file to browse (only dir is valid), if
			 * so then we add parent first(if exist), then filtering the sub
			 * directories and put them into current list.
			 */
			if (mCurrentPath.isDirectory()) {
				if (mCurrentPath.getParentFile() != null) {
					// A marker placed first and added only when a parent exists; goDirectory
					// matches it by name. listFiles never returns a real "..".
					mFound.add(new File(".."));
				}
				File[] files = mCurrentPath.listFiles();
				// listFiles returns null when the directory cannot be read
				if (files != null) {
					for (File f : files) {
						if (f.isDirectory()) {
							mFound.add(f);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			/**
			 * Setting text, and set an adapter of directory in order to browse
			 * the entire directory and select the files from the selected
			 * directory.
			 */
			mDirectoryShow.setText(mCurrentPath.getAbsolutePath());
			mSubDirectories = mFound;
			mDirectoryListView.setAdapter(new DirectoryAdapter(mContext,
					mSubDirectories));
			mButtonSelected.setOnClickListener(reportPathSelected);
			mDirectoryListView.setVisibility(View.VISIBLE);
			mDirectoryImageView.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
	}
	
	public PickDirectoryDialog(Context context, String startPath,
							   PickDirectoryCallback onSelectedCallback) {
		super(context);
		mContext = context;
		// startPath is not checked here; a bad path just lists nothing.
		mCurrentDirectory = new File(startPath);
		this.onSelectedCallback = onSelectedCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_directory_dialog);
		mDirectoryShow = (TextView) (findViewById(R.id.dialog_directory_current));
		mDirectoryListView = (ListView) (findViewById(R.id.dialog_directory_list));
		mDirectoryListView.setOnItemClickListener(goDirectory);
		mDirectoryImageView = (ImageView) findViewById(R.id.dialog_directory_list_not_ready);

		mButtonSelected = (ImageButton) findViewById(R.id.dialog_directory_save);
		mButtonSelected.setOnClickListener(reportPathSelected);

		mButtonDiscard = (ImageButton) findViewById(R.id.dialog_directory_discard);
		mButtonDiscard.setOnClickListener(onDiscard);

		mDirectoryImageView.setBackgroundResource(R.drawable.loading);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The listing is reloaded every time the dialog regains focus, so it is fresh after
			// returning from another window.
			new GetDirectoryAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private AdapterView.OnItemClickListener goDirectory = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			/**
			 * ".." moves to the parent directory, any other directory is
			 * entered; the list is then reloaded.
			 */
			File temp = mSubDirectories.get(position);
			if (temp.getName().equals("..")) {
				// At the root there is no parent and the click does nothing.
				if (mCurrentDirectory.getParentFile() != null) {
					mCurrentDirectory = mCurrentDirectory.getParentFile();
					new GetDirectoryAsync().execute();
				}
			} else if (temp.isDirectory()) {
				mCurrentDirectory = temp;
				new GetDirectoryAsync().execute();
			}
		}
	};
	
	/**
	 * Report the current directory, dismiss Dialog
	 */
	private View.OnClickListener reportPathSelected = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reports the directory whose listing is shown, since this listener is off during
			// loads.
			onSelectedCallback.onSelected(mCurrentDirectory);
			dismiss();
		}

	};

	/**
	 * pressing discard directly dismisses the dialog
	 */
	private View.OnClickListener onDiscard = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}

	};
}
