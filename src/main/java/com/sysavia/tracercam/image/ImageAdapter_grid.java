/*
 * Feeds a grid with image file paths. Each cell it draws decodes its file at full resolution and
 * shows it, fitted and centered, in a padded ImageView a quarter of the given width and a sixth of
 * the given height. A view passed back by the grid is reused instead of building a new one.
 * deletePhoto removes one entry by index and refreshes the grid. updateImage only swaps the list
 * reference, so the caller must start the refresh.
 */
package com.sysavia.tracercam.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Image Adapter
 * using to Grid view
 */

public class ImageAdapter_grid extends BaseAdapter {

	private ImageView imageView;
	private String TAG = ImageAdapter_grid.class.getSimpleName();
	private Context mContext;
	private boolean isLandscape = false;
	private List<String> mImageIds = null;
	private int mWidth,mHeigh;

	public ImageAdapter_grid(Context mContext,List<String> mSDCardImageIds,int Wdith,int Heigh,boolean isLandscape) {
		this.mContext = mContext;
		this.mImageIds = mSDCardImageIds;
		this.mWidth = Wdith;
		this.mHeigh = Heigh;
		this.isLandscape = isLandscape;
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

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true; // make image can GC
		// A sample size of 1 decodes every pixel of the file, and FIT_CENTER then shrinks the
		// bitmap to fit the cell.
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(mImageIds.get(position),options);

		if (convertView == null) {
			imageView = new ImageView(mContext);
			// For a 1080x1920 size, each cell is 270x320 pixels, and integer division drops any
			// remainder.
			imageView.setLayoutParams(new AbsListView.LayoutParams(new ViewGroup.LayoutParams(mWidth/4, mHeigh/6)));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(8, 8, 8, 8); 
		} else {
			imageView = (ImageView) convertView;
		}
		
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
	
	public void deletePhoto(int PostionID){
		// remove(int) drops the entry at that index, so it must lie in 0..size()-1. The notify
		// call makes the grid rebind its cells.
		this.mImageIds.remove(PostionID);
		this.notifyDataSetChanged();
	}
	
	public void updateImage(List<String> SDCardImageIds){
		this.mImageIds = SDCardImageIds;
		
	}
}
