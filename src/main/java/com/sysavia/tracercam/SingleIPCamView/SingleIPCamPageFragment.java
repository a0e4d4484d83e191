/*
 * Shows one page of a single-camera pager: the live view of either one IP camera or one DVR
 * channel, picked by the page number, with a toolbar for record, snapshot, alarm, audio, two-way
 * chat, edit and delete, plus PTZ control. onCreateView looks the device up in the application's
 * pool according to the current mode, builds the handlers and sets which buttons are shown.
 * onResume then starts video only when this page matches the current selection. PTZ commands come
 * from arrow buttons or, after setPTZon, from flings and pinches; each one posts a message to
 * LocalHandler, which shows a short-lived indicator icon, and starts IPCamService with the
 * command. Audio and chat state lives in the stream manager singleton, and the button icons are
 * re-read from it on resume and on configuration change.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditViewTab;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.HuntNetworkCallback;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleDvrView.DvrSnapshotDialog;

import java.util.ArrayList;

public class SingleIPCamPageFragment extends Fragment implements View.OnClickListener {
	/**
	 * Key under which create stores the page index; onCreate reads it back from the arguments
	 * bundle, so the value survives fragment recreation.
	 */
	public final static String ARG_PAGE = "page_num";
	private static final String TAG = "SingleIPCamPageFragment";
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private boolean isLandscape = false;
	/**
	 * True between setPTZon and setPTZoff; while true, layout changes no longer re-apply the
	 * digital zoom touch handling.
	 */
	private boolean isPTZstate = false;
	private boolean readyForStartVideo = false;

	/**
	 * In IP camera mode this is the camera serial looked up in the pool; in DVR mode it is the
	 * channel index on the selected DVR.
	 */
	private int mCurrentPage;
	private ImageButton mAlertButton, mRecordButton, mSnapshotButton, mPTZButton, mAudioButton, mChatButton, mEditButton,
			mRotateButton, mDeleteButton;
	private NodeLiveView mIPCamImage = null;
	private TextView mIPCamText = null, mIPCamIP=null;
	private LinearLayout mFuncBar = null, mAllToolBar = null, mEditBar = null;
	private RelativeLayout mPTZButtons = null;
	private ImageButton[] mPTZArrowButton = new ImageButton[4];
	private LinearLayout mPtzCommands = null;
	private ImageView[] mPtzIndicator = new ImageView[4];
	private IPCamController mIPCamSelected;
	/**
	 * Static, so it is shared by every page; stopVideo clears it.
	 */
	public static boolean isAudioState;
	private DvrController mDvrSelected;
	/**
	 * Kept so LocalHandler can match incoming PTZ messages against this DVR in DVR mode.
	 */
	private int mDvrSelectedSN;
	public static final int ARROW_NUM = 4;
	/**
	 * Paired by index with mPTZArrowButton in onCreateView; the command each arrow sends is chosen
	 * in onClick by view id, not by this order.
	 */
	private static final int[] PTZ_Arrow_Ids = { R.id.single_ptz_up, R.id.single_ptz_right, R.id.single_ptz_down,
			R.id.single_ptz_left };
	/**
	 * Four indicator slots that show the most recent PTZ commands, oldest first.
	 */
	private static final int[] PTZ_Indicator_Ids = { R.id.ipcam_ptz_command0, R.id.ipcam_ptz_command1,
			R.id.ipcam_ptz_command2, R.id.ipcam_ptz_command3 };
	private int[] mPtzImageIdArray = { R.drawable.single_ptz_up, R.drawable.single_ptz_down, R.drawable.single_ptz_left,
			R.drawable.single_ptz_right, R.drawable.single_ptz_zoom_in, R.drawable.single_ptz_zoom_out,
			R.drawable.single_ptz_home };
	/**
	 * Queue of drawable ids for recent PTZ commands; LocalHandler appends one per command and
	 * RemovePtzCommand drops the head three seconds later.
	 */
	private ArrayList<Integer> mPtzViewArray = new ArrayList<Integer>();
	/**
	 * Sent with every PTZ intent; stays 5 until setPTZSpeed changes it.
	 */
	private int mPTZSpeed = 5;
	/**
	 * Set from the hosting activity in onCreateView; the cast throws if that activity does not
	 * implement ButtonListener.
	 */
	private SingleTabButtonFragment.ButtonListener mButtonListener;

	public static SingleIPCamPageFragment create(int pageNumber) {
		SingleIPCamPageFragment fragment = new SingleIPCamPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is only filled when the fragment was built through create; any other
		// construction leaves it null here.
		mCurrentPage = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with deregister in onPause, so the handler is registered only while the page is
		// resumed.
		mSingleIPCamHandler.register();
		// A pager also resumes neighbouring pages, so only the page matching the selection starts
		// a stream; for example, with camera 3 selected, pages 2 and 4 resume without calling
		// startVideo.
		if(mIPCamApplication.inIPCamMode()){
			if(mIPCamApplication.getIPCamSelected()==mCurrentPage)
				startVideo();
		}else{
			if(mCurrentPage==mIPCamApplication.getChannelSelected())
				startVideo();
		}
		// Audio and chat may have been toggled on another page, so the icons are re-read from the
		// stream manager.
		detect_functions_statement();
		
	}

	@Override
	public void onPause() {
		Log.e("singlePcamPage","+++onPause...........mCurrentPage="+mCurrentPage);
		super.onPause();
		
		readyForStartVideo = !readyForStartVideo;
		mSingleIPCamHandler.deregister();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Done first because the PTZ toolbar button forwards its click to this listener.
		mButtonListener = (SingleTabButtonFragment.ButtonListener) getActivity();

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.single_page_fragment, container, false);
		mIPCamImage = (NodeLiveView) root.findViewById(R.id.ipcam_single_image);
		mIPCamText = (TextView) root.findViewById(R.id.ipcam_single_label);
		mIPCamIP = (TextView) root.findViewById(R.id.ipcam_single_ip);
		mAllToolBar = (LinearLayout) root.findViewById(R.id.single_view_tool_bar);
		mFuncBar = (LinearLayout) root.findViewById(R.id.single_func_bar);
		mAlertButton = (ImageButton) root.findViewById(R.id.single_alert);
		mRecordButton = (ImageButton) root.findViewById(R.id.single_record);
		mSnapshotButton = (ImageButton) root.findViewById(R.id.single_snapshot);
		mPTZButton = (ImageButton) root.findViewById(R.id.single_ptz);
		mAudioButton = (ImageButton) root.findViewById(R.id.single_audio);
		mChatButton = (ImageButton) root.findViewById(R.id.single_chat);
		mEditBar = (LinearLayout) root.findViewById(R.id.single_edit_bar);
		mEditButton = (ImageButton) root.findViewById(R.id.ipcam_single_edit);
		mRotateButton = (ImageButton) root.findViewById(R.id.ipcam_single_rotate);
		mDeleteButton = (ImageButton) root.findViewById(R.id.ipcam_single_delete);
		// All toolbar buttons share one listener that switches on the view id; the four PTZ arrows
		// use this fragment's own onClick instead.
		mAlertButton.setOnClickListener(EditButtonsListener);
		mRecordButton.setOnClickListener(EditButtonsListener);
		mSnapshotButton.setOnClickListener(EditButtonsListener);
		mPTZButton.setOnClickListener(EditButtonsListener);
		mAudioButton.setOnClickListener(EditButtonsListener);
		mChatButton.setOnClickListener(EditButtonsListener);
		mEditButton.setOnClickListener(EditButtonsListener);
		mRotateButton.setOnClickListener(EditButtonsListener);
		mDeleteButton.setOnClickListener(EditButtonsListener);

		// PTZ
		mPTZButtons = (RelativeLayout) root.findViewById(R.id.single_ptz_layout);
		// ARROW_NUM must match the length of both id arrays and both view arrays.
		for (int i = 0; i < ARROW_NUM; i++) {
			mPTZArrowButton[i] = (ImageButton) root.findViewById(PTZ_Arrow_Ids[i]);
			mPTZArrowButton[i].setOnClickListener(this);
		}
		mPtzCommands = (LinearLayout) root.findViewById(R.id.ipcam_ptz_command);
		for (int i = 0; i < ARROW_NUM; i++) {
			mPtzIndicator[i] = (ImageView) root.findViewById(PTZ_Indicator_Ids[i]);
		}
		// End of PTZ
		if (isLandscape)
			setLandscape();
		else
			setPortrait();
		// The handlers and mIPCamApplication are created here, before onResume, which uses both.
		mSingleIPCamHandler = new SingleIPCamHandler(getActivity(), mIPCamImage, mIPCamText,mIPCamIP, mCurrentPage);
		mLocalHandler = new LocalHandler(getActivity());
		mSinglePTZGestureDetector = new SinglePTZGestureDetector();
		mIPCamApplication = (IPCamApplication) getActivity().getApplication();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		// Only one of mIPCamSelected and mDvrSelected is set, by mode; later code tests the mode
		// before dereferencing either one.
		if(mIPCamApplication.inIPCamMode())
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		else{
			mDvrSelectedSN = mIPCamApplication.getDvrSelected();
			mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		}
		
		// Toolbar visibility depends on the firmware flag and on whether the device is a video
		// server; in DVR mode alarm and SD card are passed as true, and the channel's two-way flag
		// is used for both chat and audio.
		if(mIPCamApplication.FwIsNew()){
			if(SingleIPCamView.isVideoServer==1) setVideoServerVisible();
			else {
				setFwIsNewVisible();
				if(mIPCamApplication.inIPCamMode()){
					setDeviceFunction(mIPCamSelected.getState().isPTZ,
							mIPCamSelected.getState().isAlarm(), mIPCamSelected.getState().isSDCard(),
							mIPCamSelected.getState().is2way, mIPCamSelected.getState().isAudio);
				}else{
					setDeviceFunction(mDvrSelected.getState().isPTZChannel(mCurrentPage), true, true,
							mDvrSelected.getState().is2wayChannel(mCurrentPage),
							mDvrSelected.getState().is2wayChannel(mCurrentPage));	
					
				}
			}
		} else
			setFwIsOldInvisible();

		// Registers the layout listener that re-applies digital zoom touch handling after each
		// layout.
		setDigitZoomOn();
		mIPCamImage.setTxtLiveTime(mIPCamIP);
		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			// Icons are refreshed after rotation so they match the stream manager's current audio
			// and chat state.
			detect_functions_statement();
	}

	private View.OnClickListener EditButtonsListener = new View.OnClickListener() { 

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ipcam_single_edit:
				// Audio and chat are switched off before leaving for the edit screen.
				setAudio(false);
				setChat(false);
				Intent intent_edit = new Intent(getActivity(), ListNodeEditViewTab.class);
				getActivity().startActivity(intent_edit);
				break;
			case R.id.ipcam_single_rotate:
				break;
			case R.id.ipcam_single_delete:
				checkItemDelete(mCurrentPage);
				break;
			case R.id.single_record:
				if(mIPCamApplication.inIPCamMode()){
					// Live recording is only requested when the camera reports playback support;
					// otherwise a toast explains it is unsupported.
					if (mIPCamSelected.getState().hasPlayBack) {
						mIPCamSelected.setLiveRecord(new HuntNetworkCallback() {
							@Override
							public void onGetResponse(int responseStringId) {
								// The response can arrive off the UI thread, so the toast goes
								// through LocalHandler.showToast, which posts it.
								mLocalHandler.showToast(responseStringId);
							}
						});
					} else {// devices without playback cannot record live
						mLocalHandler.showToast(R.string.live_record_unsupport);
					}
				}else{
					mDvrSelected.setLiveRecord(mCurrentPage, 
						new HuntNetworkCallback() {
							@Override
							public void onGetResponse(int responseStringId) {
								mLocalHandler.showToast(responseStringId);
							}
						});
				}
				break;
			case R.id.single_snapshot:
				if(mIPCamApplication.inIPCamMode()){
				// The IP camera dialog gets the live view itself, while the DVR dialog gets the
				// channel and the current frame from the view.
				new SnapshotDialog(getActivity(), mIPCamSelected, mIPCamImage,false).show();
				}else
					new DvrSnapshotDialog(getActivity(), mDvrSelected, mCurrentPage , mIPCamImage.getImage(), false).show();
				break;
			case R.id.single_audio:
				// The toggle reads the stream manager's state rather than a local field, and the
				// icon is set to the new state.
				if (HuntStreamManager.getInstance().isAudioOn() ) {
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_mute));
					setAudio(false);
				} else {
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_out));
					setAudio(true);
				}
				break;
			case R.id.single_chat:
				// setChat also sets audio to the same value, so turning chat off mutes audio and
				// turning it on enables audio; both icons follow.
				if (HuntStreamManager.getInstance().isChatOn()) {
					mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_off));
					setChat(false);
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_mute));
				} else {
					mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_on));
					setChat(true);
					//when chatting is on, the audio should be on
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_out));
					setAudio(true);
				}
				break;
			case R.id.single_alert:
				if(mIPCamApplication.inIPCamMode()){
					mIPCamSelected.setAlarmOut(new HuntNetworkCallback() {
						@Override
						public void onGetResponse(int responseStringId) {
							mLocalHandler.showToast(responseStringId);
						}
					});
				}else{
					mDvrSelected.setAlarmOut(mCurrentPage, new HuntNetworkCallback() {		
						@Override
						public void onGetResponse(int responseStringId) {
							mLocalHandler.showToast(responseStringId);
						}
					}, getActivity());
				}
				break;
			case R.id.single_ptz:
				
				// Entering or leaving PTZ mode is handed to the hosting activity.
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ);
				
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		// Arrow ids map to command codes up 0, down 1, left 2, right 3. In IP camera mode a code
		// is sent only if the camera reports PTZ; in DVR mode it is sent with no capability check.
		switch (v.getId()) {
		case R.id.single_ptz_up:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(0);
			}else if(mIPCamApplication.inDvrMode()){
				initiateDvrPTZService(0);
			}
			break;
		case R.id.single_ptz_right:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(3);
			}else if(mIPCamApplication.inDvrMode()){
				initiateDvrPTZService(3);
			}
			break;
		case R.id.single_ptz_down:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(1);
			}else if(mIPCamApplication.inDvrMode()){
				initiateDvrPTZService(1);
			}
			break;
		case R.id.single_ptz_left:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(2);
			}else if(mIPCamApplication.inDvrMode()){
				initiateDvrPTZService(2);
			}
			break;
		default:
			break;
		}
	}

	private final View.OnLayoutChangeListener mDigitZoomLayoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft,
				int oldTop, int oldRight, int oldBottom) {
			// Skipped while PTZ mode is on, when the PTZ gesture detector is the view's touch
			// listener.
			if (!isPTZstate)
				mIPCamImage.setOnTouch();
		}
	};

	@SuppressLint("NewApi")
	public void setDigitZoomOn() {
		if (mIPCamImage != null) {
			// Removing first keeps the listener from being added twice, since setPTZoff calls this
			// again after the first call from onCreateView.
			mIPCamImage.removeOnLayoutChangeListener(mDigitZoomLayoutListener);
			mIPCamImage.addOnLayoutChangeListener(mDigitZoomLayoutListener);
		}
	}

	public void setDigitZoomOff() {
		if (mIPCamImage != null) {
			mIPCamImage.resetOnTouch();
		}
	}

	public void setPTZon() {
		setPTZBtnInvisible();
		setDigitZoomOff();
		isPTZstate = true;
		// The gesture listener is installed only for a PTZ-capable IP camera or in DVR mode;
		// otherwise the image is left with digital zoom off and no PTZ touch handling.
		if ((mIPCamApplication.inIPCamMode() &&mIPCamSelected.getState().isPTZ)||mIPCamApplication.inDvrMode()) {
			mIPCamImage.setOnTouchListener(mSinglePTZGestureDetector);
			mPTZButtons.setVisibility(View.INVISIBLE);
			mPtzCommands.setVisibility(View.GONE);
		}
	}

	public void setPTZoff() {
		// Clearing the PTZ gesture listener comes before digital zoom is turned back on.
		mIPCamImage.setOnTouchListener(null);
		mPTZButtons.setVisibility(View.INVISIBLE);
		mPtzCommands.setVisibility(View.GONE);
		setDigitZoomOn();
		isPTZstate = false;
	}

	public void setPTZBtnVisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
	}

	public void setPTZBtnInvisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
	}

	public void setVideoServerVisible() {
		mAlertButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mPTZButton.setVisibility(View.INVISIBLE);
	}

	public void setVideoServerInvisible() {
		mAlertButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mPTZButton.setVisibility(View.INVISIBLE);
	}

	public void setFwIsNewVisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
		mAlertButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
	}

	public void setFwIsOldInvisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
		mAlertButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);

	}

	public void setEditBtnVisible() {
		mEditBar.setVisibility(View.VISIBLE);
		mFuncBar.setVisibility(View.GONE);
	}

	public void setEditBtnInvisible() {
		mEditBar.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.VISIBLE);
	}

	public void setDeviceFunction(boolean isPTZ, boolean isAlarm, boolean isSDCard, boolean is2way, boolean isAudio) {
		if (mIPCamApplication.FwIsNew()) {
			mAlertButton.setVisibility(View.INVISIBLE);
			mPTZButton.setVisibility(View.INVISIBLE);
			mRecordButton.setVisibility(View.INVISIBLE);
			mChatButton.setVisibility(View.INVISIBLE);
			mAudioButton.setVisibility(View.VISIBLE);
		}
	}

	public boolean getDeviceisAlarmInt(boolean b) {
		if(b)
			return mIPCamSelected.getState().isAlarm();
		else
			return mDvrSelected.getState().isAlarm();
	}

	public boolean getDeviceisPTZInt(boolean b) {
		if(b)
			return mIPCamSelected.getState().isPTZ;
		else
			return mDvrSelected.getState().isPTZChannel(mCurrentPage);
	}

	public boolean getDeviceisSDCardInt(boolean b) {
		if(b)
			return mIPCamSelected.getState().isSDCard();
		else
			return mDvrSelected.getState().isSDCard();
	}

	/**
	 * May run before onCreateView; then only the flag is stored, and onCreateView applies it once
	 * the views exist.
	 */
	public void setScreen(boolean b) {
		isLandscape = b;
		if (mIPCamText != null) {
			if (isLandscape)
				setLandscape();
			else
				setPortrait();
		}
	}

	@SuppressWarnings("deprecation")
	public void setLandscape() {
		// 隠す
		mIPCamText.setVisibility(View.GONE);
		mIPCamIP.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.GONE);
		mPtzCommands.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	public void setPortrait() {
		mIPCamText.setVisibility(View.VISIBLE);
		mIPCamIP.setVisibility(View.INVISIBLE);
		mFuncBar.setVisibility(View.VISIBLE);
		mPtzCommands.setVisibility(View.VISIBLE);
	}
	public void refreshVideo(){
	}
	
	
	/**
	 * Starting and stopping both go through messages to SingleIPCamHandler, so the stream work
	 * runs in the order the messages arrive.
	 */
	public void startVideo() {
		Log.e("singlePcamPage","startVideo...........mCurrentPage="+mCurrentPage);
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_THREAD);
		
	}

	public void stopVideo() {
		isAudioState = false;
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.DESTROY_THREAD);
	}

	public void setAudio(boolean bln) {
		HuntStreamManager.getInstance().setAudio(bln);
	}

	/**
	 * Chat drives audio as well, so enabling chat always enables audio playback too.
	 */
	public void setChat(boolean bln) {
		HuntStreamManager.getInstance().setChat(bln);
		HuntStreamManager.getInstance().setAudio(bln);
	}

	public NodeLiveView getImageView() {
		return mIPCamImage;
	}

	// PTZ gestures: fling to pan/tilt, pinch to zoom
	public class SinglePTZGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
		/**
		 * Gesture state: set to ZOOM when a second finger goes down and back to NONE when a finger
		 * lifts.
		 */
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int mode = NONE;

		// For Pinch to Zoom
		float oldDist = 1f;
		float newDist = 1f;
		// end for Pinch to Zoom
		private GestureDetector mGestureDetector = new GestureDetector(this);
		/**
		 * Minimum travel in pixels on each axis before a fling counts as a pan or tilt.
		 */
		private static final int PTZ_THRESHOLD_X = 100;
		private static final int PTZ_THRESHOLD_Y = 100;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking the action exposes the secondary-pointer events that pinch detection needs.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// On touch down the parent is asked not to intercept, so swipes move the camera
				// instead of paging; on up it may intercept again.
				stopInterceptEvent();
				break;
			case MotionEvent.ACTION_UP:
				startInterceptEvent();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Finger spacing is measured when the second finger lands and again when one
				// lifts.
				oldDist = spacing(event);
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Only one zoom command is sent per pinch, when a finger lifts: a larger spacing
				// sends 4 (zoom in), otherwise 5. For example, 200 px growing to 350 px sends 4.
				if (mode == ZOOM) {
					newDist = spacing(event);
					if (newDist > oldDist) {
						// zoom in
						if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
							initiatePTZService(4);
						else if (mIPCamApplication.inDvrMode())
							initiateDvrPTZService(4);
					} else {
						// zoom out
						if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
							initiatePTZService(5);
						else if (mIPCamApplication.inDvrMode())
							initiateDvrPTZService(5);
					}
				}
				mode = NONE;
				break;
			}
			// End for Pinch to Zoom
			return mGestureDetector.onTouchEvent(event);
		}

		private void stopInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(true);
		}

		private void startInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(false);
		}

		// For Pinch to Zoom
		private float spacing(MotionEvent event) {
			// Reads pointers 0 and 1, so it is only called on pointer down and up events, which
			// always carry at least two pointers.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		// end for Pinch to Zoom

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the GestureDetector keep tracking the sequence and
			// report the fling.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Both axes are checked separately, so a diagonal fling sends two commands. For
			// example, start (100,100) to end (300,350): changeX 200 and keepLeft true send 2,
			// then changeY 250 and keepDown true send 0.
			float mPTZTouchStartX = e1.getX();
			float mPTZTouchStartY = e1.getY();
			float mPTZTouchEndX = e2.getX();
			float mPTZTouchEndY = e2.getY();
			float changeX = Math.abs(mPTZTouchStartX - mPTZTouchEndX);
			float changeY = Math.abs(mPTZTouchStartY - mPTZTouchEndY);
			Boolean keepLeft = (mPTZTouchStartX < mPTZTouchEndX);
			Boolean keepDown = (mPTZTouchStartY < mPTZTouchEndY);
			if (changeX > PTZ_THRESHOLD_X) {
				if (keepLeft) {
					// left
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
						initiatePTZService(2);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(2);
				} else {
					// right
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
						initiatePTZService(3);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(3);
				}
			}
			if (changeY > PTZ_THRESHOLD_Y) {
				if (keepDown) {
					// up
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
						initiatePTZService(0);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(0);
				} else {
					// down
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
						initiatePTZService(1);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(1);
				}
			}
			return true;
		}
	}

	public void setPTZSpeed(int speed) {
		mPTZSpeed = speed;
	}
	/**
	 * Posts the command to LocalHandler for the on-screen indicator, then asks IPCamService to
	 * send it with the DVR id, this page's channel and the current speed.
	 */
	public void initiateDvrPTZService(int command){
		Message message = new Message();
		message.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		message.arg1 = mDvrSelected.getSite().getId();
		message.arg2 = command;
		mLocalHandler.sendMessage(message);
		Intent intent = new Intent(getActivity(), IPCamService.class);
		intent.putExtra("Command", IPCamService.COMMAND_DVR_PTZ);
		intent.putExtra("DvrId", mDvrSelected.getSite().getId());
		intent.putExtra("DvrPTZCommand", command);
		intent.putExtra("DvrChannel", mCurrentPage);
		intent.putExtra("PTZSpeed", mPTZSpeed);		
		getActivity().startService(intent);
	}

	/**
	 * Same flow as the DVR version, keyed by the camera's site id and with no channel extra.
	 */
	public void initiatePTZService(int command) {
		Message message = new Message();
		message.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		message.arg1 = mIPCamSelected.getSite().getId();
		message.arg2 = command;
		mLocalHandler.sendMessage(message);

		Intent intent = new Intent(getActivity(), IPCamService.class);
		intent.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ);
		intent.putExtra("IPCamId", mIPCamSelected.getSite().getId());
		intent.putExtra("IPCamPTZCommand", command);
		intent.putExtra("PTZSpeed", mPTZSpeed);
		getActivity().startService(intent);
	}

	private SinglePTZGestureDetector mSinglePTZGestureDetector = null;
	private SingleIPCamHandler mSingleIPCamHandler = null;
	private LocalHandler mLocalHandler = null;

	public class LocalHandler extends IPCamHandler {

		public LocalHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// MSG_PTZ_COMMAND_SENT carries the site id in arg1 and a PTZ command index in arg2. The
			// index selects from mPtzImageIdArray, so it must be 0 to 6: 0 up, 1 down, 2 left,
			// 3 right, 4 zoom in, 5 zoom out, 6 home.
			if (msg.what == IPCamHandler.MSG_PTZ_COMMAND_SENT) {
				int id = msg.arg1;
				// Only commands for this page's device are shown: the camera serial must equal the
				// page in IP camera mode, and the DVR serial must equal the selected DVR in DVR
				// mode.
				if ((mIPCamApplication.inIPCamMode() && mIPCamPool.getIPCamSnById(Integer.valueOf(id)) == mCurrentPage)
						|| (mIPCamApplication.inDvrMode() && mIPCamPool.getDvrSnById(Integer.valueOf(id)) == mDvrSelectedSN)) {
					int command = msg.arg2;
					// The command is used directly as an index, so any value outside the array
					// throws.
					int resId = mPtzImageIdArray[command];
					mPtzViewArray.add(resId);
					// Every entry gets the same 3000 ms delay and entries are added in order, so
					// each RemovePtzCommand removes the oldest one.
					postDelayed(new RemovePtzCommand(), 3000);
					refreshPtzCommand();
				}
			}
			 // Always passed on to IPCamHandler, whether or not the message was used here.
			 super.handleMessage(msg);
		}

		public void showToast(final int stringID) {
			// Posting runs the toast on this handler's thread, so network callbacks on other
			// threads can call this method.
			post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SingleIPCamPageFragment.this.getActivity(), stringID, Toast.LENGTH_SHORT).show();

				}
			});
		}

	}

	private void refreshPtzCommand() {
		// At most four icons are shown; with six queued, the first four are visible and the rest
		// wait until older ones expire.
		int length = mPtzViewArray.size() > ARROW_NUM ? ARROW_NUM : mPtzViewArray.size();
		for (int i = 0; i < length; i++) {
			mPtzIndicator[i].setVisibility(View.VISIBLE);
			mPtzIndicator[i].setImageResource(mPtzViewArray.get(i));
		}
		for (int i = length; i < ARROW_NUM; i++) {
			mPtzIndicator[i].setVisibility(View.INVISIBLE);
		}
	}

	private class RemovePtzCommand implements Runnable {

		@Override
		public void run() {
			// Takes the head of the queue, which is the entry whose three-second delay ends first.
			mPtzViewArray.remove(0);
			refreshPtzCommand();
		}
	}

	// IPCam or Dvr Item Delete
		private void checkItemDelete(final int selectedIPCamSN) {
			// Deletion happens only from the OK button; Cancel just closes the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle(getActivity().getString(R.string.check_delete_dialog));
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setAudio(false);
					setChat(false);
					itemDelete(selectedIPCamSN);
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Showing Alert Message
			alertDialog.create().show();
		}

		public void itemDelete(final int selectedIPCamSN) {

			// The URL is read while the camera is still in the pool; the request runs on a
			// background thread, and its response is only logged.
			final String url = mIPCamPool.getIPCam(Integer.valueOf(selectedIPCamSN)).getSite().getPushSetApi(false);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					LogUtil.d("getPushSetApi" + UrlUtil.getString(url));

				}
			});
			thread.start();

			// On success the hosting activity is finished; on failure the camera is still in the
			// pool, so its name can be read for the error toast.
			if (mIPCamPool.removeIPCam(selectedIPCamSN)) {
				getActivity().finish();
			} else {// error
				String name = (mIPCamPool.getIPCam(selectedIPCamSN)).getSite().getName();
				String tmp = getActivity().getString(R.string.error_remove_ipcam) + " " + name;
				Toast.makeText(getActivity(), tmp, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Sets the audio and chat icons from the stream manager's current state, not from local
		 * fields.
		 */
		public void detect_functions_statement() {
			if (HuntStreamManager.getInstance().isAudioOn()) {
				mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_out));
			} else {
				mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_mute));
			}

			if (HuntStreamManager.getInstance().isChatOn()) {
				mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_on));
			} else {
				mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_off));
			}
		}
		


}
