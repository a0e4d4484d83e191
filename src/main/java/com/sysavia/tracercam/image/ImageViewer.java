/*
 * Shows the JPEG snapshots from the application's snapshot folder one at a time in a ViewFlipper,
 * with a counter and the file name beneath. loadFiles fills mImageFiles, and init builds one
 * TransformableImageView per file but decodes only the one at GridPosition. Each horizontal fling
 * recycles the shown bitmap and decodes the neighbour before flipping. Touches on the flipper go
 * through mOnTouchListener to a GestureDetector for fling, pan and taps, and to a
 * ScaleGestureDetector for pinch zoom; both act on mTransformContnet through
 * ContentTransformUtils. Lifting the finger animates the content back inside its boundary via
 * mAutoFitRunnable.
 */
package com.sysavia.tracercam.image;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.view.ViewCompat;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LiveView.TransformableContent;
import com.sysavia.tracercam.LiveView.TransformableImageView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.utils.ContentTransformUtils;

import java.io.File;

public class ImageViewer extends Activity {
	private ViewFlipper mfilp = null;
	/**
	 * Snapshot files in reversed listing order, so index i matches flipper child i and
	 * GridPosition; stays null if the folder is missing on the first load.
	 */
	private File[] mImageFiles = null;

	private TextView mMessage = null;
	private TextView mPhotoName = null;

	private Animation mAnimationRightIn = null;
	private Animation mAnimationLeftOut = null;
	private Animation mAnimationLeftIn = null;
	private Animation mAnimationRightOut = null;

	private GestureDetector mGestureDetector = null;
	/**
	 * Index of the shown image; it starts from the intent's "position" extra and is set to the
	 * flipper's displayed child after each fling.
	 */
	private int GridPosition;
	private View mContentView;

	private ScaleGestureDetector mScaleGestureDetector = null;
	/**
	 * Scratch rectangle that getTransformedRegion fills with the content's current on-screen
	 * bounds; reusing it avoids an allocation per gesture event.
	 */
	private RectF mScaledRegion = new RectF();

	/**
	 * View that gestures transform; setContentScaleType and reLocateImage rebind it to the
	 * flipper's current child, and it is null until one of them runs.
	 */
	private TransformableContent mTransformContnet;
	/**
	 * False means the current view is still in FIT_CENTER mode, so the next touch switches it to
	 * matrix mode and sets this to true; it is cleared after every flip, delete and configuration
	 * change.
	 */
	private boolean m_bTouch = false;
	/**
	 * When set, onScroll drops the vertical pan component.
	 */
	private boolean mIsVerticalTransformLocked = false;
	/**
	 * When set, onScroll drops the horizontal pan component.
	 */
	private boolean mIsHorizontalTransfromLocked = false;

	/**
	 * Fit animation created by autoFitScreen and sampled frame by frame in mAutoFitRunnable.
	 */
	private Animation mFitAnimation;

	TransformableImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mCustomView.setLayoutParams(params);
        TextView mTitleesTextView = (TextView) mCustomView
                .findViewById(R.id.actionbar_title);
        mTitleesTextView.setText(R.string.enter_album_viewer);
        ab.setCustomView(mCustomView);

		Intent intent = getIntent();
		// Falls back to the field's current value, 0 on a fresh instance, when the extra is
		// absent.
		GridPosition = intent.getIntExtra("position", GridPosition);
		mAnimationRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		mAnimationLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		mAnimationLeftIn = AnimationUtils.loadAnimation(this,
				R.anim.push_left_in);
		mAnimationRightOut = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);
		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(this,
				mOnScaleListener);
		// Taps only adjust the scale, and all three callbacks return false.
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap reapplies scale type 3 to the current view through
                // setContentScaleType.
                setContentScaleType(3);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	// Fills mScaledRegion and reapplies scale type 3 only when the content is wider
            	// than its boundary, e.g. a 2000 px region in a 1080 px boundary is reset, while a
            	// 1080 px region is left alone.
            	ContentTransformUtils.getTransformedRegion(mTransformContnet,
						mScaledRegion);
            	if(mScaledRegion.width()> mTransformContnet.getBoundaryWidth()){
            		setContentScaleType(3);
            	}
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
		// autoFitScreen returns at once while mTransformContnet is null, and it stays null until a
		// touch, fling or configuration change binds a view.
		init();
		autoFitScreen(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // Up navigation leaves with a cancelled result.
            setResult(RESULT_CANCELED);
            finish();
            break;
		case R.id.album_delete:
			// With no images, delete does nothing.
			if (getImageCount() == 0) {
				break;
			}
			// Deletes the file behind the displayed child, which equals GridPosition after any
			// fling.
			mImageFiles[mfilp.getDisplayedChild()].delete();
			// If the last entry was deleted, GridPosition steps back so it still indexes the
			// shorter list, e.g. deleting index 4 of five files leaves GridPosition 3 among four;
			// deleting the only file gives -1, and init then takes the empty branch.
			if(GridPosition == mImageFiles.length-1){
				GridPosition--;
			}
			// Rebuilds every child from a fresh listing and redisplays GridPosition.
			init();
			// The new view must be switched to matrix mode again on the next touch.
			m_bTouch = false;
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the current flipper child as the transform target and puts it in MATRIX mode so its
	 * matrix can be set, then lets ContentTransformUtils.scale apply the requested type.
	 */
	public void setContentScaleType(int scaleType) {
		imageView = ((TransformableImageView)mfilp.getCurrentView());
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		mTransformContnet = (imageView);
		ContentTransformUtils.scale(mTransformContnet,
				scaleType);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Returns the current image to FIT_CENTER so it refits the new screen size; clearing
		// m_bTouch makes the next touch re-enter matrix mode.
		reLocateImage();
		m_bTouch = false;
	}
	/**
	 * Rebinds mTransformContnet to the current child and resets it to FIT_CENTER, dropping any
	 * zoom or pan it showed.
	 */
	private void reLocateImage(){
		imageView = ((TransformableImageView)mfilp.getCurrentView());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mTransformContnet = (imageView);
	}

	/**
	 * Looks the views up again on every call, so the same routine serves both onCreate and the
	 * reload after a delete.
	 */
	private void init() {
		mfilp = (ViewFlipper) findViewById(R.id.image_viewer);
		mMessage = (TextView) findViewById(R.id.image_viewer_message);
		mPhotoName = (TextView) findViewById(R.id.image_viewer_imagename);
		mfilp.setOnTouchListener(mOnTouchListener);

		loadFiles();
		if (getImageCount() > 0) {
			// Old children are removed first so a reload does not duplicate views.
			mfilp.removeAllViews();
			for (int i = 0; i < mImageFiles.length; i++) {
				TransformableImageView image = new TransformableImageView(this);
				image.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Only the image at GridPosition is decoded up front; the other children stay
				// empty until a fling loads them.
				if (GridPosition == i) {
					image.setImageBitmap(getBitmap(i));
				}
				mfilp.addView(image);
			}
			mfilp.setDisplayedChild(GridPosition);
			showMessage(GridPosition);
		} else {
			mfilp.removeAllViews();
			mMessage.setText(R.string.album_no_picture);
			mPhotoName.setText("");
		}

	}

	private void showMessage(int position) {
		int imageCount = getImageCount();
		if (imageCount == 0) {
			mMessage.setText("");
			mPhotoName.setText("");
		} else {
			// For example, position 2 of 10 files shows "3/10".
			mMessage.setText(String.valueOf(position + 1) + "/"
					+ String.valueOf(imageCount));
			mPhotoName.setText(mImageFiles[position].getName());
		}
	}

	private void loadFiles() {
		try {
			String SDCardDirectory = IPCamApplication
					.getSnapshotDefaultPath(ImageViewer.this);
			File mSDCardDirectory = new File(SDCardDirectory);
			if (mSDCardDirectory.exists()) {
				mImageFiles = mSDCardDirectory
						.listFiles(new ExtensionFileFilter("jpg"));
			}
			// Reverses the array in place by swapping each element with its mirror, e.g.
			// [a,b,c,d,e] becomes [e,d,c,b,a], with the middle element left where it is for odd
			// lengths.
			for (int i = 0; i < mImageFiles.length / 2; i++) {
				File temp = mImageFiles[i];
				mImageFiles[i] = mImageFiles[mImageFiles.length - i - 1];
				mImageFiles[mImageFiles.length - i - 1] = temp;
			}
		} catch (Exception e) {
			// Any exception is only printed, and mImageFiles keeps its previous value.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a missing list or an out-of-range index, and BitmapFactory also yields null
	 * when the file cannot be decoded.
	 */
	private Bitmap getBitmap(int intPosition) {
		if (mImageFiles == null) {
			return null;
		}
		if (intPosition < 0 || intPosition >= mImageFiles.length) {
			return null;
		}
		Bitmap bmp = null;
		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution.
			bmpFactoryOptions.inSampleSize = 1;
			bmp = BitmapFactory.decodeFile(mImageFiles[intPosition]
					.getAbsolutePath(), bmpFactoryOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private int getImageCount() {
		if (mImageFiles == null) {
			return 0;
		} else {
			return mImageFiles.length;
		}
	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A flip needs more than one image, more than 120 px of horizontal travel and content
			// at fit size (floored width equals the boundary width or floored height equals the
			// boundary height), so a zoomed image pans instead of flipping.
			if (mImageFiles.length > 1) {
				RectF scaledImageRegion = mScaledRegion;
				ContentTransformUtils.getTransformedRegion(
						mTransformContnet, scaledImageRegion);
				float currentWidth = scaledImageRegion.width();
				float boundaryWidth = mTransformContnet.getBoundaryWidth();
				float currentHeight = scaledImageRegion.height();
				float boundaryHeight = mTransformContnet.getBoubdaryHeight();
				if (e2.getX() - e1.getX() > 120
						&& (Math.floor(currentWidth) == boundaryWidth || Math
								.floor(currentHeight) == boundaryHeight)) {
					int index = mfilp.getDisplayedChild();

					// Recycles the outgoing bitmap and detaches it from its view, so only the
					// incoming image stays decoded.
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) ((ImageView) mfilp.getChildAt(index)).getDrawable());
					if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null
							&& !bitmapDrawable.getBitmap()
							.isRecycled()) {
						bitmapDrawable.getBitmap().recycle();
					}
					TransformableImageView tempView = (TransformableImageView) mfilp
							.getChildAt(index);
					tempView.setImageBitmap(null);
					// The previous index wraps: from 0 with five files, -1 becomes 5 + (-1) = 4,
					// the same child showPrevious moves to.
					index--;
					if (index >= 0) {
						Bitmap bitmap = getBitmap(index);
						tempView = (TransformableImageView) mfilp
								.getChildAt(index);
						tempView.setImageBitmap(bitmap);
					} else {
						index = mImageFiles.length + index;
						Bitmap bitmap = getBitmap(index);
						tempView = (TransformableImageView) mfilp
								.getChildAt(index);
						tempView.setImageBitmap(bitmap);
					}
					mfilp.setInAnimation(mAnimationLeftIn);
					mfilp.setOutAnimation(mAnimationRightOut);
					mfilp.showPrevious();
					showMessage(mfilp.getDisplayedChild());
					// Keeps GridPosition in step with the flipper so delete removes the shown
					// file.
					GridPosition = mfilp.getDisplayedChild();
					m_bTouch = false;
					reLocateImage();
					return true;
				}
				if (e2.getX() - e1.getX() < -120
						&& (Math.floor(currentWidth) == boundaryWidth || Math
								.floor(currentHeight) == boundaryHeight)) {
					int index = mfilp.getDisplayedChild();

					BitmapDrawable bitmapDrawable = ((BitmapDrawable) ((ImageView) mfilp.getChildAt(index)).getDrawable());
					if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null
							&& !bitmapDrawable.getBitmap()
							.isRecycled()) {
						bitmapDrawable.getBitmap().recycle();
					}
					TransformableImageView tempView = (TransformableImageView) mfilp
							.getChildAt(index);
					tempView.setImageBitmap(null);

					// The next index wraps: from 4 with five files, 5 % 5 = 0, matching where
					// showNext lands.
					index++;
					if (mImageFiles.length > index) {
						Bitmap bitmap = getBitmap(index);
						tempView = (TransformableImageView) mfilp
								.getChildAt(index);
						tempView.setImageBitmap(bitmap);
					} else {
						index = index % mImageFiles.length;
						Bitmap bitmap = getBitmap(index);
						tempView = (TransformableImageView) mfilp
								.getChildAt(index);
						tempView.setImageBitmap(bitmap);
					}
					mfilp.setInAnimation(mAnimationRightIn);
					mfilp.setOutAnimation(mAnimationLeftOut);
					mfilp.showNext();
					showMessage(mfilp.getDisplayedChild());
					GridPosition = mfilp.getDisplayedChild();
					m_bTouch = false;
					reLocateImage();
					return true;
				}
			}
			// Returns true even when no flip happens, so the fling is consumed.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Pans by the negated scroll distance because GestureDetector reports the distance as
			// previous position minus current; panWithBoundary applies the boundary handling.
			if (mTransformContnet != null) {
				if (mIsHorizontalTransfromLocked) {
					distanceX = 0;
				}
				if (mIsVerticalTransformLocked) {
					distanceY = 0;
				}
				ContentTransformUtils.panWithBoundary(
						mTransformContnet, -distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	};

	private ScaleGestureDetector.OnScaleGestureListener mOnScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

		// Focus point of the previous scale event, so each step pans by how far the focus moved.
		private float mPivotX;
		private float mPivotY;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mTransformContnet != null) {
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				// Pans by the focus shift first and then zooms around the new focus, so moving two
				// fingers both pans and zooms.
				float px = focusX - mPivotX;
				float py = focusY - mPivotY;
				ContentTransformUtils.panBy(mTransformContnet,
						px, py);
				ContentTransformUtils.getTransformedRegion(
						mTransformContnet, mScaledRegion);
				float scale = detector.getScaleFactor();
				// Shrinking is always allowed, but growing only while the content is at most three
				// times the boundary width, e.g. with a 1000 px boundary a 2900 px image can still
				// grow and a 3100 px one cannot.
				if (scale <= 1.0f
						|| mScaledRegion.width() <= mTransformContnet.getBoundaryWidth() * 3) {
					ContentTransformUtils.zoomBy(
							mTransformContnet, scale, focusX, focusY);
				}
				mPivotX = focusX;
				mPivotY = focusY;
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Seeds the pivot with the starting focus so the first onScale pans by zero.
			mPivotX = detector.getFocusX();
			mPivotY = detector.getFocusY();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With no images the flipper has no child, and the event is not consumed.
			if (mfilp.getCurrentView() == null) {
				return false;
			}
			// The first touch on a freshly shown image switches it to matrix mode exactly once.
			if (!m_bTouch) {
				setContentScaleType(3);
				m_bTouch = true;
			}
			// Both detectors see every event: the gesture detector handles fling, scroll and taps,
			// and the scale detector handles pinches.
			mGestureDetector.onTouchEvent(event);
			mScaleGestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_CANCEL:
			// While a finger is down the parent is told not to intercept, so an enclosing
			// container does not take over a pan or pinch.
			case MotionEvent.ACTION_DOWN:
				stopInterceptEvent();
				break;
			case MotionEvent.ACTION_UP:
				// On release the parent may intercept again, and the content animates back to fit
				// its boundary.
				startInterceptEvent();
				autoFitScreen(false);
				break;
			default:
				return true;
			}
			return true;
		}
	};

	private final Runnable mAutoFitRunnable = new Runnable() {

		// Reused for every frame to receive the sampled matrix.
		private final Transformation mTransform = new Transformation();

		@Override
		public void run() {
			if (mTransformContnet == null || mFitAnimation == null) {
				return;
			}
			final long currentTime = AnimationUtils.currentAnimationTimeMillis();
			boolean more = mFitAnimation.getTransformation(currentTime, mTransform);
			mTransformContnet.setContentMatrix(mTransform.getMatrix());
			if (more) {
				ViewCompat.postOnAnimation((View) mTransformContnet, this);
			}
		}
	};

	private static final int MAX_SCALE = 3;
    private static final long FIT_ANIM_DURATION = 300L;
    private static final int MAX_HEIGHT = 188;
    private static final int MAX_WIDTH = 250;

	/**
	 * Builds a fit-to-boundary animation for the current content and starts the frame loop;
	 * noAnimation gives a duration of 0, so the fit is reached on the first sample. Does nothing
	 * when no content is bound or when createFitBoundaryAnimation returns null.
	 */
	public void autoFitScreen(boolean noAnimation) {
		if (mTransformContnet == null) {
			return;
		}
		long animationDuration = noAnimation ? 0 : FIT_ANIM_DURATION;

		mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(mTransformContnet,
				animationDuration);
		if (mFitAnimation == null) {
			return;
		}
		mFitAnimation.start();
		ViewCompat.postOnAnimation((View) mTransformContnet, mAutoFitRunnable);
	}

	private void stopInterceptEvent() {
		// The request reaches the current child's parent, the flipper, which passes it on to its
		// own ancestors.
		mfilp.getCurrentView().getParent()
				.requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mfilp.getCurrentView().getParent()
				.requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * True when the content's left edge lies left of the view's origin, so hidden content can be
	 * brought in by panning right.
	 */
	public boolean isTowardRightPannable() {
		boolean isMovingToRight = false;
		if (mTransformContnet != null) {
			ContentTransformUtils.getTransformedRegion(mTransformContnet,
					mScaledRegion);
			if (mScaledRegion.left < 0) {
				isMovingToRight = true;
			}
		}
		return isMovingToRight;
	}

	/**
	 * True when the content's right edge lies past the boundary width, so hidden content remains
	 * off the right side.
	 */
	public boolean isTowardLeftPannable() {
		boolean isMovingToLeft = false;
		if (mTransformContnet != null) {
			int visualWidth = mTransformContnet.getBoundaryWidth();
			ContentTransformUtils.getTransformedRegion(mTransformContnet,
					mScaledRegion);
			if (mScaledRegion.right > visualWidth) {
				isMovingToLeft = true;
			}
		}
		return isMovingToLeft;
	}
}
