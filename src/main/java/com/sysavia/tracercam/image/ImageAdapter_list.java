/*
 * Builds one list row per image path. Each row shows the capture time, name, channel and type,
 * taken from the underscore-separated parts of the file name. It also shows the decoded image,
 * rescaled to a quarter of the given width and a sixth of the given height. Every getView call
 * inflates a fresh row instead of reusing the recycled view. deletePhoto removes an entry by index
 * and refreshes the list. updateImage swaps only the list reference.
 */
package com.sysavia.tracercam.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.io.File;
import java.util.List;

/**
 * Image list adapter,
 * one row per image with the time, name, channel and type
 * parsed from its file name.
 */

public class ImageAdapter_list extends BaseAdapter {
	
	private String TAG = ImageAdapter_list.class.getSimpleName();
	private Context mContext;
	private List<String> mImageIds = null;
	private int mWidth,mHeigh;

	public ImageAdapter_list(Context mContext,int mWidth,int mHeigh,List<String> mSDCardImageIds) {
		this.mContext = mContext;
		this.mImageIds = mSDCardImageIds;
		this.mWidth = mWidth;
		this.mHeigh = mHeigh;
		
	}

	public int getCount() {
		return mImageIds.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return generateViewItem(position);
	}
	
	public void deletePhoto(int PostionID){
		Log.d(TAG,"delete ----- "+PostionID);
		this.mImageIds.remove(PostionID);
		this.notifyDataSetChanged();
	}
	
	private View generateViewItem(int position) {
		
		String mFileName = mImageIds.get(position);
		File tmpFile = new File(mFileName);
		String FileName = tmpFile.getName().replace(".jpg", "");
		// Names must follow the form Y-M-D-h-m-s_name_channel_type.jpg. With fewer than four
		// underscore parts, the FileFormat[3] lookup throws.
		String[] FileFormat = tmpFile.getName().replace(".jpg", "").split("_");
		// This first part needs at least six hyphen fields. The first three are joined with
		// slashes, and the next three with colons on a second line.
		String[] Date = FileFormat[0].split("-");
		String Actions = FileFormat[3];
		
		View v = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.image_list_viewer, null);
		ImageView push_msg_image = (ImageView) v.findViewById(R.id.push_msg_image);
		TextView push_msg_time = (TextView) v.findViewById(R.id.push_msg_time);
		TextView push_msg_name = (TextView) v.findViewById(R.id.push_msg_name);
		TextView push_msg_channel = (TextView) v.findViewById(R.id.push_msg_channel);
		TextView push_msg_type = (TextView) v.findViewById(R.id.push_msg_type);
		
		push_msg_time.setText(Date[0]+"/"+Date[1]+"/"+Date[2]+"\n"+Date[3]+":"+Date[4]+":"+Date[5]);
		push_msg_name.setText(FileFormat[1]);
		push_msg_channel.setText(FileFormat[2]);
		push_msg_type.setText(Actions);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true; // make image can GC
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(mImageIds.get(position),options);
		
		// A file that fails to decode leaves the layout's default image. A decoded one is
		// stretched without keeping its aspect ratio, so a 1080x1920 size gives a 270x320
		// thumbnail.
		if(bitmap!=null) 
			push_msg_image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, mWidth/4, mHeigh/6, false));
			
		return v;
	}
	
	public void updateImage(List<String> SDCardImageIds){
		this.mImageIds = SDCardImageIds;
		
	}
}
