/*
 * Scans the network with HuntAutoDiscovery and lists the devices whose reply passes isIpcam;
 * tapping one opens APmodeDeviceLogin with its IP, port and MAC. Refresh posts AutoDiscovery to
 * the handler, which clears both lists and replaces any running ReceiveResponse with a new one.
 * That thread polls for replies, decodes IP, MAC, nickname and model from fixed offsets, skips IPs
 * already in mCheckList, and posts each new camera back through the handler with
 * RefreshDiscoveredList. mCheckList is shared with the receiver thread and locked on itself, while
 * mDiscoveredList, which backs the adapter, is changed only through handler posts.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.HuntAutoDiscovery.DiscoveredNode;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

public class NodeEditByAPmodeTab extends PageView {

	private static final String TAG = "NodeEditByAPmode";

	private Context mContext;
	private Activity mActivity;

	private Boolean mbackthread = false;
	private ListView mAPmodeNodeListView;
	private ArrayList<String> mAPmodeList;
	private TextView mNolistText;
	private APmodeListAdapter mAdapter;
	/**
	 * Bound to the thread that builds this view, so runnables posted here run where the adapter
	 * and views may be touched.
	 */
	private Handler handler = new Handler();
	private ReceiveResponse mReceiveResponse;


	/**
	 * Cameras shown in the list. The adapter holds this same list, so every change is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<DiscoveredNode> mDiscoveredList = new ArrayList<DiscoveredNode>();
	/**
	 * Every device that replied in this scan, camera or not, used to drop repeat replies by IP;
	 * locked on itself because both threads use it.
	 */
	ArrayList<DiscoveredNode> mCheckList = new ArrayList<DiscoveredNode>();


	public NodeEditByAPmodeTab(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.site_setting_apmode, null);

		mActivity = (Activity)context;
		mAPmodeNodeListView = (ListView)view.findViewById(R.id.apmode_discovered_list);
		mContext = context;
		mNolistText = (TextView)view.findViewById(R.id.apmode_nolist_text);

		mNolistText.setVisibility(View.INVISIBLE);
		mAdapter = new APmodeListAdapter(mContext, mDiscoveredList);
		mAPmodeNodeListView.setAdapter(mAdapter);

		View footerView = LayoutInflater.from(mContext).inflate(R.layout.list_loading_item, mAPmodeNodeListView, false);
		footerView.setOnClickListener(null);
		mAPmodeNodeListView.addFooterView(footerView);

		mAPmodeNodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				DiscoveredNode sel_dn = mDiscoveredList.get(position);

				Intent intent = new Intent(mContext, APmodeDeviceLogin.class);
				intent.putExtra("ListNodeEditView.IP", sel_dn.getIp());
				intent.putExtra("ListNodeEditView.Port", sel_dn.getPort());
				intent.putExtra("ListNodeEditView.MACAdress", sel_dn.getMACAdress());
				mActivity.startActivity(intent);
			}
		});

		Log.e("testDiscory", "Activity Created!!!");

		Refresh();
		addView(view);
	}

	/**
	 * Starts a fresh scan. The worker thread only posts AutoDiscovery, then rebinds a new adapter
	 * over the same mDiscoveredList on the UI thread; the receive loop itself starts when the
	 * handler runs AutoDiscovery. Both branches rebind the adapter the same way.
	 */
	public void Refresh(){

		mAPmodeList = new ArrayList<String>();

		new Thread(new Runnable() {
			NodeConnection mConnection = new NodeConnection();
			String errorMsg = null;

			@Override
			public void run() {
				try {
					LogUtil.e("Scanner running!!!");
					handler.post(new AutoDiscovery());

					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter = new APmodeListAdapter(mContext, mDiscoveredList);
							mAPmodeNodeListView.setAdapter(mAdapter);
						}
					});
				} catch (Exception e) {
					errorMsg = e.getMessage();
					((Activity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter = new APmodeListAdapter(mContext, mDiscoveredList);
							mAPmodeNodeListView.setAdapter(mAdapter);
						}
					});
				}
			}
		}).start();
	}


	/**
	 * Receive loop for one scan. Each scan starts a new instance, and the previous one is told to
	 * stop through the volatile running flag, which is read on each pass.
	 */
	private class ReceiveResponse extends Thread {
		private byte[] IpcamInfo = new byte[256];
		private ByteBuffer ipcamInfoBuffer;
		private volatile boolean running = true;

		public void setRunning(boolean isRunning) {
			running = isRunning;
		}

		public void run() {
			super.run();
			int i=0;
			while(running) {
				// resend the discovery request every 128 polls
				if(i % 128 == 0) {
					HuntAutoDiscovery.sendRequest();
				}
				++i;
				if(HuntAutoDiscovery.recvResponse(IpcamInfo)) {
					// 10, 11, 12, 13 IP
					String IPString	= Integer.toString(UnsignedByte(IpcamInfo[10])) + "." +
							Integer.toString(UnsignedByte(IpcamInfo[11])) + "." +
							Integer.toString(UnsignedByte(IpcamInfo[12])) + "." +
							Integer.toString(UnsignedByte(IpcamInfo[13]));
					// 14, 15, 16, 17, 18, 19 Mac adress
					String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
							UnsignedByte(IpcamInfo[14]), UnsignedByte(IpcamInfo[15]),
							UnsignedByte(IpcamInfo[16]), UnsignedByte(IpcamInfo[17]),
							UnsignedByte(IpcamInfo[18]), UnsignedByte(IpcamInfo[19]));
					byte	Port 	= IpcamInfo[70];

					// Becomes true when this IP was already seen in the current scan, so repeated
					// replies add nothing.
					boolean 	found	= false;
					// Holds up to 18 bytes from offset 32, stopping at the first zero; it is then cut
					// to the bytes read.
					byte[]			NickNameByte = new byte[18];
					String			NickName;
					String			ModelString = new String();
					synchronized (mCheckList) {
						for(DiscoveredNode n : mCheckList) {
							if(n.getIp().equals(IPString)) {
								found = true;
								break;
							}
						}
					}
					if(!found) {
						int j;
						for(j=0; j < NickNameByte.length; ++j) {
							if(IpcamInfo[32+j] == 0) {
								break;
							}
							NickNameByte[j] = IpcamInfo[32+j];
						}
						// j is the count of bytes copied: a name with a zero in byte 5 keeps 5
						// bytes, and a full 18-byte name keeps all 18.
						NickNameByte = Arrays.copyOf(NickNameByte, j);

						NickName = null;
						try {
							// BIG5 is kept only when re-encoding as BIG5 gives
							// back the same bytes (for example, pure ASCII). Otherwise the bytes
							// are decoded as UTF-8. NickName stays null if an encoding is
							// unsupported.
							NickName = new String(NickNameByte, "BIG5");
							if(!Arrays.equals(NickNameByte, NickName.getBytes("BIG5"))) {
								NickName = new String(NickNameByte, "UTF-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// The model is at most 5 bytes from offset 50, stopping at a zero, with
						// each byte cast straight to a char.
						for(j=0; j < 5; j++) {
							if(IpcamInfo[50+j] == 0) {
								break;
							}
							ModelString += (char)IpcamInfo[50 + j];
						}

						DiscoveredNode	tmp = new DiscoveredNode(IPString, NickName, ModelString, mac);

						synchronized (mCheckList) {
							// Added before the isIpcam test, so devices that fail it are also
							// ignored on later replies.
							mCheckList.add(tmp);
						}

						if(tmp.isIpcam(Port)) {
							// The adapter shares mDiscoveredList, and the refresh is posted so
							// the list changes and notifyDataSetChanged run on the main thread.
							handler.post(new RefreshDiscoveredList(tmp));
						}
					}
				}

				try {
					// Sets the polling rate; recvResponse is called once per pass.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Maps a signed byte to 0..255: -64 becomes 192, and 10 stays 10.
		 */
		private int UnsignedByte(byte b) {
			int i = b;
			if(i < 0) {
				i += 256;
			}
			return i;
		}

	}

	private class AutoDiscovery implements Runnable {
		@Override
		public void run() {
			// Both lists are emptied before a new receiver starts, so an IP from the last scan can
			// be found again. Stopping the old receiver only clears its flag, and it ends after
			// its current pass.
			mDiscoveredList.clear();
			mAdapter.notifyDataSetChanged();
			synchronized (mCheckList) {
				mCheckList.clear();
			}

			if(mReceiveResponse != null) {
				mReceiveResponse.setRunning(false);
			}
			mReceiveResponse = new ReceiveResponse();
			mReceiveResponse.start();
		}

		private class StopDiscovery extends TimerTask {
			@Override
			public void run() {
				mReceiveResponse.setRunning(false);
			}
		}
	}

	private class RefreshDiscoveredList implements Runnable {
		private DiscoveredNode node;

		RefreshDiscoveredList(DiscoveredNode node) {
			this.node = node;
		}

		@Override
		public void run() {
			// Runs through the handler, and hides the empty-list text before notifying the
			// adapter.
			mDiscoveredList.add(node);
			mNolistText.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refresh() {
		// PageView hook that restarts the scan.
		Refresh();
	}

	@Override
	public void stopRunningThread() {
		// Clears the flag so the loop exits at its next check, after at most the current pass and
		// its 100 ms sleep.
		if(mReceiveResponse.running) {
			mReceiveResponse.setRunning(false);
		}
	}
}
