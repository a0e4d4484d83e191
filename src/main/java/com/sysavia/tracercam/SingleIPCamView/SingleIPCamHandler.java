/*
 * Drives the live video for one camera page by responding to lifecycle messages. The constructor
 * picks either an IP camera from the pool by page index or the selected DVR, depending on the
 * application's mode. INITIATE_THREAD fills the name and address labels, binds the camera, video
 * server or DVR channel to the live view, then starts it. DESTROY_THREAD stops the view, and
 * REFRESH_THREAD stops it and starts it again.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.content.Context;
import android.os.Message;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;

public class SingleIPCamHandler extends IPCamHandler {
	private static final String TAG = "SingleIPCamHandler";

	private TextView mIPCamText;
	private TextView mIPCamIP;
	private NodeLiveView mIPCamView;
	private int mCurrentPage;
	private int mDvrSelectedSN;
	private IPCamController mIPCamSelected;
	private DvrController mDvrSelected;
	private boolean isPtzEnabled = false;

	/**
	 * Only the first three codes have a case in handleMessage; INITIATE_INFORMATION reaches only
	 * the superclass.
	 */
	public static final int INITIATE_THREAD = 32833;
	public static final int DESTROY_THREAD = 32834;
	public static final int REFRESH_THREAD = 32835;
	public static final int INITIATE_INFORMATION = 32836;

	public SingleIPCamHandler(Context context, NodeLiveView videoView, TextView text, TextView ipAddr, int currentPage) {
		super(context);

		this.mIPCamView = videoView;
		this.mIPCamText = text;
		this.mIPCamIP = ipAddr;
		this.mCurrentPage = currentPage;

		// In IP camera mode only mIPCamSelected is set; otherwise only the DVR fields are set, and
		// the page index is used as a channel number.
		if (mIPCamApplication.inIPCamMode()) {
			this.mIPCamSelected = mIPCamPool.getIPCam(this.mCurrentPage);
		} else {
			this.mDvrSelectedSN = mIPCamApplication.getDvrSelected();
			this.mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		}

	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		// The view must be bound to a source by one of the show methods before start is called.
		case INITIATE_THREAD:
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCamSelected.getState().isVideoServer) {
					showVideoServerInformation();
				} else {
					showIPCamInformation();
				}
			} else {
				showDvrInformation();
			}

			startIPCamDisplay();
			break;
		case DESTROY_THREAD:

			stopIPCamDisplay();

			break;
		case REFRESH_THREAD:
			stopIPCamDisplay();
			startIPCamDisplay();
			break;
		default:

		}

		// Every message, handled here or not, is also passed to the superclass handler.
		super.handleMessage(msg);
	}

	private void showIPCamInformation() {
		// The selection is fetched again instead of reusing the constructor's, so later changes to
		// the pool are picked up.
		this.mIPCamSelected = mIPCamPool.getIPCam(this.mCurrentPage);

		mIPCamText.setText(mIPCamSelected.getSite().getName());
		mIPCamIP.setText(mIPCamSelected.getSite().getIp() + ":" + mIPCamSelected.getSite().getPort());

		mIPCamView.setIpcam(mIPCamSelected);// set IPcam;
	}

	private void showVideoServerInformation() {
		this.mIPCamSelected = mIPCamPool.getIPCam(this.mCurrentPage);
		mIPCamText.setText(mIPCamSelected.getSite().getName());
		mIPCamIP.setText(mIPCamSelected.getSite().getIp() + ":" + mIPCamSelected.getSite().getPort());

		// A video server is bound together with the channel stored on its site.
		mIPCamView.setVideoServer(mIPCamSelected, mIPCamSelected.getSite().getVideoServerCH());

	}

	private void showDvrInformation() {
		this.mDvrSelectedSN = mIPCamApplication.getDvrSelected();
		this.mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);

		// The title joins the DVR name and this page's channel name, for example "Office - Door".
		mIPCamText.setText(mDvrSelected.getSite().getName() + " - " + mDvrSelected.getSite().getChannelName(mCurrentPage));
		mIPCamIP.setText(mDvrSelected.getSite().getIp() + ":" + mDvrSelected.getSite().getPort());

		boolean IsHD = mDvrSelected.getSite().getNVRchResoluation(mCurrentPage);// 取得Stream type
		mIPCamView.setDvr(mDvrSelected, mCurrentPage, IsHD);
	}

	private void startIPCamDisplay() {
		mIPCamView.start();
	}

	private void stopIPCamDisplay() {
		mIPCamView.stop();
	}

}
