/*
 * Lets the user pick a folder by walking the directory tree, and stores the chosen path as the
 * snapshot location in shared preferences. It starts from the saved path, or from the app's
 * default snapshot path when none is saved. If that folder does not exist it falls back to the
 * root "/". Each move builds a new FileListAdapter listing only subfolders plus a ".." entry, and
 * its rows are FileView instances that carry their File. Save writes the current folder and
 * returns RESULT_OK; Discard returns RESULT_CANCELED without writing.
 */
package com.sysavia.tracercam.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryBrowserView extends ListActivity {

	private static final String TAG  	        				= "DirectoryBrowser";

	/**
	 * Folder being shown and the value Save stores; onCreate replaces this initial root before
	 * first use.
	 */
	private File mCurrentDirectory								= new File("/");
	private TextView mTextPathTitle;
	private TextView mTextPath;
	private Button mButtonSave;
	private Button mButtonDiscard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	// Appends the app's version name to the title; if the package lookup fails, the title
        	// stays unchanged.
        	setTitle(getTitle()+"  "+ packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.directory_browser);
		
		mTextPathTitle = (TextView) findViewById(R.id.directory_browser_path_title);
		mTextPathTitle.setText(R.string.directory_browser_path_title);
		
		mButtonSave = (Button) findViewById(R.id.directory_browser_save);
		mButtonSave.setText(R.string.menu_save);
		mButtonSave.setOnClickListener(btnSaveOnClick);
		
		mButtonDiscard = (Button) findViewById(R.id.directory_browser_discard);
		mButtonDiscard.setText(R.string.menu_discard);
		mButtonDiscard.setOnClickListener(btnDiscardOnClick);
		
		mTextPath = (TextView) findViewById(R.id.directory_browser_path_value);
		
		// Same preference file and key that the Save handler writes, so the browser reopens at the
		// last saved folder.
		SharedPreferences preferences = getSharedPreferences("tw.com.hunt", Context.MODE_PRIVATE);
		String snapshotPath = preferences.getString("snapshot.Path", IPCamApplication.getSnapshotDefaultPath(this));
		mCurrentDirectory = new File(snapshotPath);
		
		if(!mCurrentDirectory.exists())
		{
			mCurrentDirectory = new File("/");
		}
		
		updateDirectory(mCurrentDirectory);
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		// The cast holds because getView always returns a FileView.
		File file = ((FileView)view).getFile();
		
		Log.i(TAG, file.getAbsolutePath());
		
		// The ".." row is a relative File, so the parent is taken from mCurrentDirectory rather
		// than from that File. At the root there is no parent and the click does nothing.
		if (file.getName().equals("..")) {
			if (mCurrentDirectory.getParentFile() != null) {
				mCurrentDirectory = mCurrentDirectory.getParentFile();
				updateDirectory(mCurrentDirectory);
			}
		}
		else if (file.isDirectory()) {
			mCurrentDirectory = file;	
			updateDirectory(mCurrentDirectory);
		}
	}
	
	private void updateDirectory(File directory) {
		mTextPath.setText(directory.getPath());
		setListAdapter(new FileListAdapter(this, directory));
	}
	
	private class FileView extends LinearLayout {
		
		private File     mFile;
		private ImageView mIcon;
		private TextView mText;
		
		public FileView(Context context, File file) {
			super(context);

			mFile = file;
			setOrientation(HORIZONTAL);

			mIcon = new ImageView(context);
			mIcon.setPadding(0, 2, 5, 0);
			addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			mText = new TextView(context);
			setFile(mFile);

			mText.setTextSize(20);
			addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		public void setFile(File file) {
			mFile = file;
			// Shows only the last path segment: "/sdcard/DCIM" has its last separator at index 7,
			// giving "DCIM". "..", which has no separator, is shown as it is.
			String name = file.getPath();
			int index = name.lastIndexOf(File.separator);
			
			if (index > -1) {
				name = name.substring(index + 1);
			}

			mText.setText(name);

			// The ".." entry gets no icon; every other row is a folder and gets the folder icon.
			if (name.startsWith("..")) {
				mIcon.setImageBitmap(null);
			}
			else {
				mIcon.setImageResource(R.drawable.dir);
			}
		}
		
		public File getFile() {
			return mFile;
		}
	}
	
	private class FileListAdapter extends BaseAdapter {

		private Context mContext;

		private List<File> mItems = new ArrayList<File>();
		
		public FileListAdapter(Context context, File path) {
			mContext = context;
			
			if (path.isDirectory()) {
				// ".." is offered only when a parent exists, so the root shows none.
				if (path.getParentFile() != null)
				{
					mItems.add(new File(".."));
				}
				
				// listFiles() returns null for directories that cannot be read
				File[] files = path.listFiles();
				if (files != null)
				{
					for (File f : files)
					{
						if (f.isDirectory())
						{
							mItems.add(f);
						}
					}
				}
			}
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the File; rows expose their File through FileView.getFile.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FileView fileView;
			
			// A recycled row is rebound with setFile instead of building a new view.
			if (convertView == null) { 
				fileView = new FileView(mContext, mItems.get(position));
			}
			else {
				fileView = (FileView) convertView;
				fileView.setFile(mItems.get(position));
			}
			
			return fileView;
		}
	}
	
	private View.OnClickListener btnDiscardOnClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}

	};
	
	private View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			SharedPreferences preferences = getSharedPreferences("tw.com.hunt", Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = preferences.edit();
			// Stores the absolute path, so the saved value does not depend on how
			// mCurrentDirectory was built.
			editor.putString("snapshot.Path", mCurrentDirectory.getAbsolutePath());
			editor.commit();	
			setResult(RESULT_OK);
			finish();
		}

	};
	
}
