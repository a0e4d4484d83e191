/*
 * Shows the JPEG snapshots from the app's default snapshot folder, either as a grid or as a list
 * with a header row. The user can open a snapshot in ImageViewer or delete it from a context menu.
 * getloadFiles rebuilds both the path list and the parallel mImageFiles array, so a position in
 * either view points to the same file in both. onResume reloads the files and binds only the
 * adapter of the view that is visible. The options menu swaps which view is visible and then calls
 * onResume to refresh it.
 */
package com.sysavia.tracercam.image;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class grid_viewer extends Activity{

	private GridView mGridView;
	private ListView mListView;
	private LinearLayout mListLinear;
	/**
	 * Latest path list from getloadFiles; after each load it is the same object as imageList.
	 */
	private List<String> ImageList=null;
	private List<String> imageList=null;
	/**
	 * Both adapters are static, so every instance of this activity shares them.
	 */
	private static ImageAdapter_grid mImageAdapter_grid;
	private static ImageAdapter_list mImageAdapter_list;
	/**
	 * Position of the photo picked from the context menu, set in onContextItemSelected.
	 */
	public static int selectedPhotoSN;
	private DisplayMetrics dm;
	private File photoFile;
	/**
	 * Files behind ImageList, in the same order; a delete indexes into this array by view
	 * position.
	 */
	private File[] mImageFiles=null;
	private boolean isLandscape;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid_viewer);
		ActionBar actionBar = getActionBar();
	     actionBar.setDisplayHomeAsUpEnabled(true);
	     actionBar.setDisplayShowTitleEnabled(false);
	     
	    dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);    
		int nWidth = dm.widthPixels;             
		int nHeight = dm.heightPixels;  
		
		ImageList=getloadFiles();
		mGridView=(GridView)findViewById(R.id.gridView_image);
    // A display taller than it is wide counts as portrait and gets 4 columns, otherwise 6; for
    // example 1080x1920 gives 4.
    if (nHeight > nWidth) {
			isLandscape = false;
			mGridView.setNumColumns(4);
  	} else {
  		isLandscape = true;
			mGridView.setNumColumns(6);
		}
		
		mGridView.setOnCreateContextMenuListener(this);
		// The adapters are built here but attached only in onResume, after the list has been
		// reloaded.
		mImageAdapter_grid= new ImageAdapter_grid(this,ImageList,dm.widthPixels,dm.heightPixels,isLandscape);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(grid_viewer.this,ImageViewer.class);
				// The clicked position matches the index in ImageList, because both views show
				// that list in the same order.
				intent.putExtra("position", position);
				intent.putExtra("firstGridView", "true");
				startActivity(intent);
			}
	  });
		
		mListView=(ListView)findViewById(R.id.ListView_image);
		mListLinear=(LinearLayout)findViewById(R.id.listView_top_row);
		mListView.setOnCreateContextMenuListener(this);
	  mImageAdapter_list= new ImageAdapter_list(this,dm.widthPixels,dm.heightPixels,ImageList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(grid_viewer.this,ImageViewer.class);
				intent.putExtra("position", position);
				intent.putExtra("firstGridView", "true");
				startActivity(intent);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_display_mode, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onResume(){
		// Reloading here picks up files added or removed while another screen was on top. 0 is
		// View.VISIBLE, so the grid adapter is refreshed when the grid shows, and the list adapter
		// otherwise.
		ImageList=getloadFiles();
		if(mGridView.getVisibility()==0){
			mImageAdapter_grid.updateImage(ImageList);
			mGridView.setAdapter(mImageAdapter_grid);
		}
		else{
			mImageAdapter_list.updateImage(ImageList);
			mListView.setAdapter(mImageAdapter_list);
		}
		super.onResume();
	}
	
	@Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 2 is the one onContextItemSelected handles as delete.
		menu.add(0, 2, 0, this.getResources().getString(R.string.menu_delete)); 
	}
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) { 
	
	    super.onConfigurationChanged(newConfig);
	    // These counts match the ones onCreate chooses: 6 for landscape, 4 for portrait.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	mGridView.setNumColumns(6);
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	mGridView.setNumColumns(4);
	    } 
	  }	
	
  @Override 
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);
    // Grid and list both register this activity for context menus, so the position belongs to
    // whichever view was long-pressed.
    selectedPhotoSN=((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
    switch (item.getItemId()) {
    	case 2:
    			// The file is deleted through mImageFiles before the reload replaces that array,
    			// and the adapter then drops the same position from its own data.
    			mImageFiles[selectedPhotoSN].delete();
    			ImageList=getloadFiles();
    			if(mGridView.getVisibility() == 0 ){
    				mImageAdapter_grid.deletePhoto(selectedPhotoSN );
    				mGridView.setAdapter(mImageAdapter_grid);
    			}
    			else{
    				mImageAdapter_list.deletePhoto(selectedPhotoSN );
    				mListView.setAdapter(mImageAdapter_list);
    			}
    	

        break;
    }
    // Returns false for every item, including after a delete.
    return false;
  }
  		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.album_mode_picture:
			
			if(mGridView.getVisibility()!=View.VISIBLE){
				mListLinear.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				// onResume is called directly to reload the files and attach the adapter of the
				// view just made visible.
				onResume();
			}
			break;
			
		case R.id.album_mode_list:
			
			if(mListView.getVisibility()!=View.VISIBLE){
				mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListLinear.setVisibility(View.VISIBLE);
				onResume();				
			}
			break;
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
		
		}
		return super.onOptionsItemSelected(item);
		
	}
	private List<String> getloadFiles() {
		
		imageList=new ArrayList<String>();
		try{			
			final String fileStr=IPCamApplication.getSnapshotDefaultPath(this);
			photoFile=new File(fileStr);
			// Only files matched by the "jpg" extension filter are kept.
			mImageFiles=photoFile.listFiles(new ExtensionFileFilter("jpg"));
			// If listFiles gives null, reading its length throws, the exception is caught below,
			// and an empty list is returned.
			if(photoFile.exists())
				mImageFiles=reSortFile(mImageFiles);
			// Display order is the reverse of the order listFiles returned.
			for(int i = 0; i < mImageFiles.length ; i++)
			{
				File f=mImageFiles[i];
				imageList.add(f.getPath());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return imageList;
	}
	private File[] reSortFile(File[] images){
		
	  File tmp;
	  // Reverses in place by swapping the two ends toward the middle. With 5 files, 0↔4 and 1↔3
	  // swap and index 2 stays, and the same array is returned.
	  for (int i = 0; i < images.length/2 ; i++)
	  {
	      tmp = images[i];
	      images[i] = images[images.length - 1 - i];
	      images[images.length - 1 - i] = tmp;
	  }
	  
	  return images;
	}

}
