/*
 * Drives a page of four thumbnail slots that show channels of the selected DVR, reacting to
 * messages from gestures, views and the base handler. The selected DVR and channel live in the
 * application object. Paging messages move the channel by four and then post REFRESH_THREAD, which
 * stops the current update thread and starts a new one. startViewUpdateThreads works out the page
 * from the selected channel and fills the labels and slots. Only then does it start
 * QuadNodeUpdateThread, which reads that page to choose which slots to poll.
 */
package com.sysavia.tracercam.QuadDvrView;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.ListDvrView.ListDvrView;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleDvrView.SingleDvrView;

public class QuadDvrHandler extends IPCamHandler {
	@SuppressWarnings("unused")
	private static final String TAG = "QuadDvrHandler";
	private NodeThumbView[] mDvrView;
	private TextView[] mChannelText;
	private TextView mDvrText;
	private TextView mPageInfoText;
	private QuadNodeUpdateThread mDvrThread;
	private Integer mCurrentPage;
	private Integer mTotalPage;
	private DvrController mDvr;
	public static final int UPDATE_IMAGE_VIEW = 0x0101;
	public static final int UPDATE_PAGE_INFO = 0x0201;
	public static final int INITIATE_THREAD = 0x0301;
	public static final int REFRESH_THREAD = 0x0302;
	public static final int DESTROY_THREAD = 0x0303;
	public static final int PREVIOUS_PAGE = 0x0401;
	public static final int NEXT_PAGE = 0x0402;
	public static final int SET_VIEW_SELECTED = 0x0501;
	public static final int MSG_GO_MATRIXVIEW = 0x0703;
	public static final int MSG_GO_SINGLEVIEW = 0x0704;
	public static final int MSG_GO_LISTVIEW = 0x0701;
	

	
	public QuadDvrHandler(Context context, NodeThumbView[] dvrViews, TextView[] channelTexts, TextView dvrText, TextView pageInfoText){
		super(context);
		mDvrView = dvrViews;
		mChannelText = channelTexts;
		mDvrText = dvrText;
		mPageInfoText = pageInfoText;
		// An unset selection (-1) is replaced by DVR 0, both here and in the application, so mDvr
		// is always looked up by a non-negative index.
		Integer mDvrIdx = mIPCamApplication.getDvrSelected();
		if (mDvrIdx == -1){
			mIPCamApplication.setDvrSelected(0);
			mDvrIdx = 0;
		}
		mDvr = mIPCamApplication.getIPCamPool().getDvr(mDvrIdx);
	}
	
	@Override
    public void handleMessage(Message msg){
        switch (msg.what) {
        case SET_VIEW_SELECTED:
        	mIPCamApplication.setDvrSelected(msg.arg1);
            break;
        case PREVIOUS_PAGE:
        	// Going back from a channel below 4 gives a negative index, so the selection and page
        	// stay as they are. Channel 6 becomes 2.
        	Integer previousPageChannel = mIPCamApplication.getChannelSelected() - 4;
        	if (previousPageChannel >= 0){
        		mIPCamApplication.setChannelSelected(previousPageChannel);
        		sendEmptyMessage(REFRESH_THREAD);
        	}
            break;
        case NEXT_PAGE:
        	Integer nextPageChannel = mIPCamApplication.getChannelSelected() + 4;
        	// Moving forward is allowed only while the next page starts below the video count, and the
        	// new index is kept within the last channel. With 8 channels, channel 5 would become 9, so nothing happens.
        	if (nextPageChannel - nextPageChannel % 4 < mDvr.getState().getVideoNumber()){
        		mIPCamApplication.setChannelSelected(Math.min(nextPageChannel, mDvr.getState().getVideoNumber() - 1));
        		sendEmptyMessage(REFRESH_THREAD);
        	}
           break;
        case INITIATE_THREAD:
        case MSG_ICPAM_SNAPSHOT_REFRESH:
        	startViewUpdateThreads();
            break;
        case REFRESH_THREAD:
        	refreshViewUpdateThreads();
            break;
        case DESTROY_THREAD:
        	stopViewUpdateThreads();
            break;
        case MSG_GO_SINGLEVIEW:
        // The labelled block lets an offline DVR jump past the activity launch, and the outer
        // break then leaves the switch.
        nextView:{
        	// arg1 carries the channel index that becomes the selected channel for the single
        	// view.
        	int mmViewSelected = msg.arg1;

			if(mDvr.getState().isOnline() == false){
        		Toast.makeText(mContext, "Dvr " + mDvr.getSite().getName() + " Not Online" , Toast.LENGTH_LONG).show();
        		break nextView;
        	}
        	
        	mIPCamApplication.setChannelSelected(mmViewSelected);
        	Intent x = new Intent(mContext, SingleDvrView.class);
        	mContext.startActivity(x);
        }
            break;
        case MSG_GO_LISTVIEW:
        	Intent x = new Intent(mContext, ListDvrView.class);
        	mContext.startActivity(x);
        	break;
        case MSG_DVR_DATA_REFRESH:
			// refresh only when the affected DVR is the selected one
			if (mIPCamPool.getDvrSnById(msg.arg1) == mIPCamApplication.getDvrSelected ()){
				refreshViewUpdateThreads();
			}
        // MSG_DVR_DATA_REFRESH falls through into this empty default, so no other case runs after
        // it.
        default:
        }

		// Runs for every message, including those handled above, so the base handler sees them all
		// too.
		super.handleMessage(msg);	
	}
	
	private void startViewUpdateThreads(){
		int currentChannelIndex = mIPCamApplication.getChannelSelected();
		int totalChannelNumber;
		totalChannelNumber = mDvr.getState().getVideoNumber();
		mDvr.renewConnection();

		// Pages are one-based. Channel 5 gives floor(1 + 1.25) = 2, and 6 channels give ceil(1.5)
		// = 2 pages, so page 2 starts at channel 4.
		mCurrentPage = (int) Math.floor(1+currentChannelIndex/4f);
		mTotalPage = (int) Math.ceil(totalChannelNumber/4f);
		int mChannelIndexInit = 4 * (mCurrentPage - 1);
		LogUtil.d("startViewUpdateThreads "+mCurrentPage + " " + mTotalPage);
		mDvrText.setText(mDvr.getSite().getName());
		mPageInfoText.setText("Page " + Integer.toString(mCurrentPage) +"/" + mTotalPage.toString());
		// With 6 channels on page 2, slots 0 and 1 show channels 4 and 5, labelled 5 and 6. Slots
		// 2 and 3 get empty labels, id -1 and a reset.
		for ( int i = 0; i < 4; i++ ){
			int mChannelIdx = i + mChannelIndexInit;
			if (mChannelIdx < totalChannelNumber){
				String mProgressText = mContext.getString(R.string.dvr_view_channel) + " " + Integer.toString(mChannelIdx+1);
				mChannelText[i].setText(mProgressText);
				mDvrView[i].setDvr(mDvr, mChannelIdx);
				// The id encodes the channel index as an offset from ID_QUAD_VIEW.
				mDvrView[i].setId(QuadDvrView.ID_QUAD_VIEW + mChannelIdx);
				mDvrView[i].start();
			}else{
				mChannelText[i].setText("");
				mDvrView[i].setId(-1);
				mDvrView[i].reset();
			}
		}
		// Created only after mCurrentPage is set, because the thread's run works out its slots
		// from that value.
		mDvrThread = new QuadNodeUpdateThread();
        mDvrThread.start();
	}
	
	private void stopViewUpdateThreads(){
		// Queued UPDATE_IMAGE_VIEW messages from the old page are discarded, along with its labels
		// and thread.
		removeMessages(UPDATE_IMAGE_VIEW);
		mDvrText.setText("");
		mPageInfoText.setText("");
		if (mDvrThread!=null){
			mDvrThread.stopThread();
			// Nulled so that a second stop skips the thread entirely.
			mDvrThread = null;
		}
	}
	
	private void refreshViewUpdateThreads(){
		stopViewUpdateThreads();
		startViewUpdateThreads();
	}
	
	private class QuadNodeUpdateThread extends StopableThread {
		/**
		 * One flag per split-mode slot. A flag is true while its slot maps to an existing channel
		 * and that slot's last update succeeded.
		 */
		private boolean[] valid;
		
		private QuadNodeUpdateThread(){
			valid = new boolean[mDvr.getDvrSplitMode()];
		}
		
		@Override
        public void run() {
			boolean isOnline = false;
			Integer i;
			// Same page start as in startViewUpdateThreads, read from the outer handler's
			// mCurrentPage.
			int mChannelIndexInit = 4 * (mCurrentPage - 1);
			for (i = 0;i < mDvr.getDvrSplitMode();i ++){
				int mChannelIndex = i + mChannelIndexInit;
				if (mChannelIndex >= 0 && mChannelIndex < mDvr.getState().getVideoNumber()){
					valid[i] = true;
				}else{
					valid[i] = false;
				}
			}
			while(threadRunning){
				isOnline = false;
				// Also checks threadRunning, so a stop request ends a pass part way through.
				for (i = 0;i < mDvr.getDvrSplitMode() && threadRunning;i ++){
					if (valid[i]  == true){ //if the slot is valid, do the update
						if (mDvrView[i] != null){
							// A slot whose update returns false is dropped and is not polled again
							// by this thread.
							valid[i] = mDvrView[i].update();
						}else{
							valid[i] = false;
						}
					}
					if (valid[i] == true){
						isOnline = true;
					}
				}
				// When no slot succeeded in a full pass, the loop ends by itself and this thread
				// does no more polling.
				if (!isOnline){
					break;
				}
			}

			// Reached once polling ends, whether by a stop request or because every slot failed.
			super.run();
		}
	}
}
