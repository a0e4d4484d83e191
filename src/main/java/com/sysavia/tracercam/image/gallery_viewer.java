/*
 * Shows the snapshot folder's JPEGs in a Gallery thumbnail strip above an ImageSwitcher. Selecting
 * a thumbnail stores its index in GridPosition and its path in photoURL, then loads it into the
 * switcher. The switcher's views use MATRIX scaling so that onTouch can drag and pinch-zoom them
 * through the shared matrix. getloadFiles refills ImageList and mImageFiles together, so an index
 * into one addresses the same file in the other.
 */
package com.sysavia.tracercam.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class gallery_viewer extends Activity implements View.OnTouchListener {
	private Gallery mGallery;
	private ImageSwitcher mImageSwitcher;
	private String photoURL;
	private File[] mImageFiles = null;
	/**
	 * Paths of mImageFiles in the same order; the gallery adapter reads from this list.
	 */
	private List<String> ImageList = null;
	/**
	 * Intent string; when it is "true", the first selection jumps to the intent's position instead
	 * of the gallery's default.
	 */
	private String firstGridView;
	private int GridPosition;

	/**
	 * Matrix applied to the shown image.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts, so each move is computed from that start
	 * rather than accumulated.
	 */
	Matrix eventMatrix = new Matrix();

	int touchState = NONE;
	/**
	 * Static, so every instance of this activity shares it.
	 */
	static float eventDistance;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static float centerX,centerY;
	/**
	 * Finger distance in pixels below which zoom neither starts nor updates, which avoids huge
	 * scale ratios when the fingers are nearly together.
	 */
	static final float MIN_DIST = 50f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewer);
		setTitle(R.string.main_menu_title);

		Intent intent = getIntent();
		GridPosition = intent.getIntExtra("position",
				GridPosition);
		firstGridView = intent.getStringExtra("firstGridView");

		ImageList = getloadFiles();

		mGallery = (Gallery) findViewById(R.id.gallery_viewer);
		mImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher_viewer);

		mGallery.setAdapter(new ImageAdapter(this, 100, 50, ImageList));
		mGallery.setSpacing(10);

		mGallery.setOnItemSelectedListener(new MyOnItemSelectedListener());
		mImageSwitcher.setOnTouchListener(this);
		mImageSwitcher.setFactory(new MyViewFactory());
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.album_delete:
			// GridPosition follows the selection.
			if (GridPosition >= ImageList.size())
				return true;
			// Deletes the file, reloads the listing and installs a new adapter so the strip drops
			// the file.
			mImageFiles[GridPosition].delete();
			ImageList = getloadFiles();
			mGallery.setAdapter(new ImageAdapter(this, 100, 50, ImageList));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private List<String> getloadFiles() {
		List<String> files = new ArrayList<String>();
		try {
			String SDCardDirectory = IPCamApplication
					.getSnapshotDefaultPath(gallery_viewer.this);
			File mSDCardDirectory = new File(SDCardDirectory);

			// The file order is kept as listFiles returns it.
			mImageFiles = mSDCardDirectory.listFiles(new ExtensionFileFilter(
					"jpg"));
			if (mSDCardDirectory.exists()) {
				for (int i = 0; i < mImageFiles.length; i++)
					files.add(mImageFiles[i].getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	private class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
			opts.inSampleSize = 2;
			opts.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(photoURL, opts);
			ImageView view = new ImageView(gallery_viewer.this);
			// MATRIX scaling is needed for setImageMatrix in onTouch to take effect.
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.setImageBitmap(bitmap);
			view.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.setOnTouchListener(gallery_viewer.this);
			return view;
		}

	}

	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, android.view.View v,
				int position, long id) {
			// Only the first callback after launch is redirected, since firstGridView then becomes
			// "false".
			if ("true".equals(firstGridView)) {
				position = GridPosition;
				firstGridView = "false";
			}
			GridPosition = position;
			photoURL = ImageList.get(position);
			mImageSwitcher.setImageURI(Uri.parse(photoURL));
			mImageSwitcher.setDrawingCacheQuality(0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) mImageSwitcher.getCurrentView();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Records the first finger's start point and snapshots the matrix for dragging.
			touchState = DRAG; 
			centerX = event.getX();
			centerY = event.getY();
			eventMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			eventDistance = calcDistance(event);

			// A second finger switches to zoom only when it lands more than MIN_DIST away.
			if (eventDistance > MIN_DIST) {
				eventMatrix.set(matrix);
				touchState = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == DRAG) {
				matrix.set(eventMatrix);
				matrix.postTranslate(event.getX() - centerX, event.getY()
						- centerY);
			} else if (touchState == ZOOM) {
				float newDist = calcDistance(event);
				if (newDist > MIN_DIST) {
					matrix.set(eventMatrix);
					// For example, fingers that start 100 px apart and are now 150 px apart give a
					// scale of 1.5, centred on the first finger's down point.
					float scale = newDist / eventDistance;
					matrix.postScale(scale, scale, centerX, centerY);
				}
			}
			// The matrix is applied on every move, even when no gesture is active.
			view.setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			touchState = NONE;
			break;
		}
		return true;
	}

	private float calcDistance(MotionEvent event) {
		// Distance between pointers 0 and 1; it is called only on a second-finger down or during
		// zoom, when both pointers exist.
		float x = event.getX() - event.getX(1);
		float y = event.getY() - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

}
