package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

public class P2PHostManager {

	private final static String TAG = "P2PHostManager";

	private static final boolean DEBUG = true;


	//UI listener.
	public ZenvivioP2PManager.P2PHost_OnEventListener mConnectResultListener = null;

	private final TunnelAPIs invoker = new TunnelAPIs();

	public String strSID = null;
	private String strRDZServer = null;


	private ConnectHostAsyncTask mConnectHostAsyncTask;

	public P2PHostManager(Context c, String sid, String rdzServer){
		if(DEBUG) Log.v(TAG, "Create P2PHostManager: " + TunnelAPIs.getM2MVersion() + ":" + sid);
		strSID = sid;
		strRDZServer = rdzServer;
	}

	/**
	 * Start connecting to the host.
	 * Start backgroud task
	 * The listener receives the connect result.
	 */
	public void StartConnectHost(ZenvivioP2PManager.P2PHost_OnEventListener li){
		// Set before the in-progress check, so a repeated call redirects the pending result to the
		// newest listener.
		mConnectResultListener = li;

		// The field is reset only in onPostExecute or StopConnectHost, so calls made before the
		// first task reports its result start nothing new.
		if(mConnectHostAsyncTask!=null){
			if(DEBUG) Log.v(TAG, "StartConnectHost already in progress: " + strSID);
			return;
		}

		mConnectHostAsyncTask = new ConnectHostAsyncTask();
		mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}


	/**
	 * Stop connecting to the host.
	 */
	public void StopConnectHost(){
		// A task still running is marked canceled, so it skips the retry and reports to no listener.
		mConnectResultListener = null;
		if(mConnectHostAsyncTask!=null){
			mConnectHostAsyncTask.mCanceled = true;
			mConnectHostAsyncTask = null;
		}

		if(invoker==null)
			return;

		if(DEBUG) Log.v(TAG, "StopConnectHost: " + invoker.stopConnHost(strSID));
	}

	/**
	 * Background task.
	 * Connect to host and create data connection.
	 */
	private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		private volatile boolean 		mCanceled = false;
		/**
		 * Stays -1 only if doInBackground returns before trying to connect.
		 */
		private int				errorcode = -1;
		private long dtMili;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dtMili = System.currentTimeMillis();
		}

		public ConnectHostAsyncTask(){
			if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);
		}

		@Override
		protected Boolean doInBackground(Integer... p) {
			if(DEBUG) Log.v(TAG, "doConnectToHost ");
			int i = 0;

			if(invoker==null)
				return false;

			//connect to remote host.
			if(DEBUG) Log.v(TAG, "#####startConnHost " + strSID + "  10000 " + strRDZServer);
			i = invoker.startConnHost(10000, strSID, strRDZServer);

			//check if user cancel.
			if(mCanceled){
				invoker.stopConnHost(strSID);
				return false;
			}

			//if failed, try one more time
			if(i!=0){
				if(DEBUG) Log.v(TAG, "#####RetryHost " + strSID + "  6000 " + strRDZServer);
				i = invoker.startConnHost(6000, strSID, strRDZServer);
			}

			if(i==0){
				if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask success. " + strSID);
				errorcode = 0;
				return true;
			}
			else{
				errorcode = i;
				if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask fail. #errorCode: " + i);
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			if(DEBUG) Log.v(TAG, "User canceled.");
			mCanceled = true;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A canceled task reports nothing to the listener.
			if(mCanceled){
				return;
			}

			long dt = System.currentTimeMillis() - dtMili;
			if(DEBUG) Log.v(TAG, "Take " + dt + " to init host.");

			//call back to the UI.
			if(mConnectResultListener!=null)
				mConnectResultListener.onConnect(errorcode);

			//the global task pointer is not used anymore after execute once.
			mConnectHostAsyncTask = null;
		}
	}
}
