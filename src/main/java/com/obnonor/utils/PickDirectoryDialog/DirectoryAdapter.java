/*
 * Shows each File of the given list as one row: the file's name goes into the directory_name text
 * of an item layout, and the row id is just the position.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysavia.tracercam.R;

import java.io.File;
import java.util.List;

/**
 * DirectoryAdapter needs context and a list of files inside the
 * directory
 */
public class DirectoryAdapter extends BaseAdapter {
	/**
	 * This is the caller's own list, not a copy, so getCount and getView read whatever it holds at
	 * each call.
	 */
	private List<File> mDirectoryList;
	private Context mContext;

	public DirectoryAdapter(Context context, List<File> fileList) {
		mContext = context;
		mDirectoryList = fileList;
	}

	@Override
	public int getCount() {
		return mDirectoryList.size();
	}

	@Override
	public File getItem(int position) {
		return mDirectoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is never reused; the ".."
		// parent entry shows as "..".
		View dir_item = LayoutInflater.from(mContext).inflate(
				R.layout.pick_directory_dialog_item, null);

		((TextView) dir_item.findViewById(R.id.directory_name))
				.setText(mDirectoryList.get(position).getName());
		return dir_item;
	}
}
