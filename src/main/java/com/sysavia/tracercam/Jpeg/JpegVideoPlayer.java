/*
 * Shows a camera feed as a series of still JPEG images. A background thread repeatedly loads the
 * image at the set URI, scaled to the ImageView's current size, and posts each bitmap to the
 * thread that built the player, which sets it on the view. setUri() and restart() stop any running
 * decode thread before start() creates a new one for the current URI. stop() detaches that thread
 * under the player's lock, so a stale thread cannot mark the player as playing. Listeners get an
 * update when a frame arrives while the player is not marked playing, and an error after too many
 * failed loads in a row.
 */
package com.sysavia.tracercam.Jpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.ImageUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class JpegVideoPlayer implements SixMediaPlayerInterface{

	/**
	 * new Handler() binds to the Looper of the thread that runs the constructor. The player must
	 * therefore be built on the UI thread for the posted setImageBitmap calls to run there.
	 */
	private Handler mHandler = new Handler();
	private JpegDecodeThread mDecodeThread;
	/**
	 * Milliseconds the decode loop sleeps after each attempt. It is read on every pass, so
	 * setDelay() takes effect from the next sleep.
	 */
	private int mDelay = DEFAULT_DELAY;
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners;
	private String mUrl;
	/**
	 * Volatile because the decode thread and the caller's thread both read and write it. It is
	 * INIT after construction or stop(), PLAYING after a frame from the current thread, and ERROR
	 * after any notifyError().
	 */
	private volatile SixMediaPlayerStatus mStatus;
	
    /**
     * The check uses >, so the error fires on the 16th null load in a row. At the default delay of
     * 1000 ms, that is roughly 16 seconds of failures.
     */
    private static final int MAX_SUCCESSIVE_ERROR = 15;
	private static final int DEFAULT_DELAY = 1000;	
	private ImageView mImageView;
	
	public JpegVideoPlayer(ImageView imageView){
		mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
		mImageView = imageView;
		mStatus = SixMediaPlayerStatus.INIT;
	}
	
	public void setDelay(int delay){
		mDelay = delay;
	}
	
	@Override
	public void release() {
		stop();
		
	}

	@Override
	public void setItem(JSONObject json, boolean check) {
		// Like the other unsupported operations, this sets the status to ERROR through
		// notifyError(). isPlaying() stays false until the decode thread's next frame sets PLAYING
		// again.
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "setItem() not Supported");
	}

	@Override
	public void setUri(String url) {
		mUrl = url;
		// The URL is stored before stop() and start(), so the old thread is told to stop and the
		// new one reads the new URL.
		stop();
		start();
	}

	/**
	 * Replaces mDecodeThread without stopping the previous one, so callers run stop() first, as
	 * setUri() and restart() do. mUrl must already be set.
	 */
	public void start() {
		mDecodeThread = new JpegDecodeThread(mUrl);
		mDecodeThread.start();
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public void resume() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "resume() not Supported");
	}

	@Override
	public void pause() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	@Override
	public void stop() {
		JpegDecodeThread thread;
		// Clearing mDecodeThread under the lock pairs with the identity check in the decode loop.
		// Once it is cleared, the old thread can no longer switch the status to PLAYING.
		synchronized (this) {
			mStatus = SixMediaPlayerStatus.INIT;
			thread = mDecodeThread;
			mDecodeThread = null;
		}
		if (thread != null){
			if(thread.isRunning()){
				thread.stopThread();
			}			
		}		
	}

	@Override
	public void seekTo(int msec) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");		
	}

	@Override
	public JSONObject getItem() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "getItem() not Supported");
		return null;
	}

	@Override
	public void getProgress() {
		
	}

	@Override
	public boolean isPlaying() {
		return mStatus == SixMediaPlayerStatus.PLAYING;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isPreparing() {
		return false;
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setLooping(boolean loop) {
		
	}

	@Override
	public void setVolume(int v) {
		
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public SixMediaPlayerStatus getStatus() {
		return null;
	}

	public boolean update() {
		return true;
	}

	@Override
	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;
	}

	@Override
	public void addListener(SixMediaPlayerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SixMediaPlayerListener listener) {
		mListeners.remove(listener);
	}
	
	protected void notifyPlayerUpdate() {
		if(mListeners!=null){
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerUpdate();
			}
		}
	}

	protected void notifyComplete() {
		
		mStatus = SixMediaPlayerStatus.COMPLETED;
		if(mListeners!=null){
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerComplete();
			}
		}
	}

	protected void notifyError(SixMediaPlayerError playerError, String errorMessage) {
		mStatus = SixMediaPlayerStatus.ERROR;
		if(mListeners!=null){
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onError(playerError, errorMessage);
			}
		}
	}

	private class JpegDecodeThread extends StopableThread{
		private int mSuccessiveErrors;
		private String mUri;
		
		public JpegDecodeThread(String uri){
			mUri = uri;
			mSuccessiveErrors = 0;
		}
		
		@Override
		public void run() {
			while(threadRunning){
				if(mImageView != null){
					// The view's size is read on every pass, so a resized view gets frames scaled
					// to match. A null result counts as one failure.
					final Bitmap image = ImageUtil.ResizeBitmap(mUri, mImageView.getWidth(), mImageView.getHeight(), true);
					if(image!=null){
						mSuccessiveErrors = 0;
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Runs later on the handler's thread. The frame is dropped if the
								// loop has already ended by then.
								if(threadRunning){
									if(mImageView != null){
										mImageView.setImageBitmap(image);
									}
								}
							}
						});
						
						boolean firstFrame = false;
						// Locks on the player, as stop() does, so the check that this is still the
						// current thread and the status change happen together. Listeners are
						// notified after the lock is released.
						synchronized (JpegVideoPlayer.this) {
							if(mDecodeThread == JpegDecodeThread.this && !isPlaying()){
								mStatus = SixMediaPlayerStatus.PLAYING;
								firstFrame = true;
							}
						}
						if(firstFrame){
							notifyPlayerUpdate();
						}
						
					} else {
						mSuccessiveErrors++;
						if(mSuccessiveErrors > MAX_SUCCESSIVE_ERROR){
							notifyError(
								SixMediaPlayerError.ERROR_MEDIA_PLAYER, 
								"Unable to get image");		
							// Leaving the loop ends this thread once the error is reported;
							// another start() is needed to retry.
							break;
						}					
					}
				}
				
				try {
					// Sleeps even when mImageView is null, so a missing view does not spin the
					// loop.
					Thread.sleep(mDelay);
				} catch (InterruptedException e) {
					// An interrupt only cuts the current sleep short. The loop keeps going while
					// threadRunning is true.
					e.printStackTrace();
				}
			}
			
			super.run();
		}
	}
}
