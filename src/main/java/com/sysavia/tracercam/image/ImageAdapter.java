/*
 * Supplies a Gallery with one fixed-size, white-backed ImageView per image file path, decoding
 * each file as a heavily downsampled bitmap every time its position is shown. The path list is
 * kept by reference, its size gives the item count, and item ids are the positions.
 */
package com.sysavia.tracercam.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * Image Adapter
 * using to Gallery widget, Image Gallery
 */

public class ImageAdapter extends BaseAdapter{

	private Context mContext;
	private List<String> mImageIds;
	/**
	 * Width and height in pixels applied to every item view through Gallery.LayoutParams.
	 */
	private Integer Swidth,Sheight;

	public ImageAdapter(Context c , Integer w, Integer h,List<String> SDCardImageIds) {
		this.mContext =c;
		this.mImageIds =SDCardImageIds;
		Swidth = w;
		Sheight = h;
	}
	
	public int getCount(){
		return mImageIds.size();
	}
	
	public Object getItem(int position){
		return null;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position , View convertView,ViewGroup parent){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
	    // The decoder rounds this down to a power of two, 8, so a 4000x3000 file loads as 500x375.
	    options.inSampleSize = 15;
	    options.inPurgeable = true;			//make image can GC
		Bitmap bitmap = BitmapFactory.decodeFile(mImageIds.get(position),options);
		ImageView imageview = new ImageView(mContext); 
		imageview.setImageBitmap(bitmap);
		
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		imageview.setLayoutParams(new Gallery.LayoutParams(Swidth, Sheight));
		imageview.setBackgroundColor(Color.WHITE);
		return imageview;
	}
}
