/*
 * Manages tunnel connections to remote devices, keyed by session ID. CreateP2PConnectALL starts
 * one ORBConnectTask per connection mode and tracks each one in connectingTasks. Every task result
 * goes through a shared wrapper listener to onTaskConnected. That method moves tasks with a
 * positive m2mConnectionType into connectedTasks, keyed by serverId, and removes every reporting
 * task from connectingTasks. A LAN success cancels the other modes still connecting for that
 * session. The end, interrupt and remove methods close tasks and purge both maps, and a
 * tunnel-wide disconnect callback installed at construction purges the entries of a dropped
 * client.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.m2m.ErrorObject;
import com.zenvivio.m2m.ORBConnectObject;
import com.zenvivio.m2m.ORBConnectTask;
import com.zenvivio.m2m.TunnelAPIs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton reached through getInstance; the constructor is private.
 */
public class ORBConnectionManager {

	/**
	 * Tasks still trying to connect, keyed by each task's _keyId; InterruptConnectWithSID(SID,
	 * mode) looks up keys built as SID + "-" + connect_mode.
	 */
	private ArrayMap<String,ORBConnectTask> connectingTasks;
	/**
	 * Guards the task maps. Most methods take it while also holding the object monitor;
	 * onTaskConnected is not synchronized and takes only this lock.
	 */
	private Lock lock;

	//已连接的Task
	private ArrayMap<String,ORBConnectTask> connectedTasks;
	/**
	 * Per-session lost listeners keyed by SessionID. CreateP2PConnectALL registers them and
	 * removeConnectionsBySID drops them; the disconnect callback looks them up by the part of a
	 * client ID before the first underscore.
	 */
	private ArrayMap<String,ORBConnectTask.ConnectionLostListener> connectionLostListeners;

	/**
	 * Read only when CreateP2PConnectALL starts: true selects wifiConnectModes, false selects
	 * lanConnectModes.
	 */
	public boolean isWifi = false; // is in wifi condition.
	private static ORBConnectionManager instance = null;

	/**
	 * Mode lists tried in order, one task per entry: with wifi, LAN, P2P and relay start three
	 * tasks; otherwise two tasks start.
	 */
	private final static int[] wifiConnectModes = {TunnelAPIs.TYPE_LAN, TunnelAPIs.TYPE_P2P, TunnelAPIs.TYPE_RELAY};
	private final static int[] lanConnectModes = {TunnelAPIs.TYPE_ALL_P2P, TunnelAPIs.TYPE_RELAY};

	static {
		(new int[1])[0] = 2;
	}

	/**
	 * Set by each CreateP2PConnectALL call and read by the lookups and onTaskConnected.
	 */
	private int[] connectModes = lanConnectModes;

	/**
	 * Static; while it is still null, the first CreateP2PConnectALL call runs the one-time log and
	 * config-path setup.
	 */
	private static LogObject logObject;

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls share one
	 * manager; construction also installs the tunnel disconnect callback.
	 */
	public static synchronized ORBConnectionManager getInstance(){
		if(instance == null){
			instance = new ORBConnectionManager();
		}
		return instance;
	}

	private  ORBConnectionManager(){
		connectingTasks = new ArrayMap<>();
		connectedTasks = new ArrayMap<>();
		connectionLostListeners = new ArrayMap<>();
		this.lock = new ReentrantLock();

		// Stores the listener in the static TunnelAPIs.mAllLostListener slot.
		setupTunnelCallbacks();
	}

	private void setupTunnelCallbacks() {
		TunnelAPIs.ConnectCBListener mListener = new TunnelAPIs.ConnectCBListener() {

			@Override
			public void notifyMsgCB(String notifyMsg) {
			}

			@Override
			public void clientDisConnectionCB(String deviceID, String ClientID,
											  String LocalPort, int ErrCode) {
				// Lost listeners are keyed by session ID, taken as the text before the first
				// underscore: "abc_2" gives "abc".
				String serverId = ClientID.split("_")[0];
				// Treats the full client ID as a serverId; a client with no connected task is
				// ignored.
				ORBConnectTask task = getConnectionWithServerId(ClientID);
				if ( task != null){
					// Marks the task as no longer connected before the listener runs.
					task.m2mConnectionType = -1;
					if(connectionLostListeners != null){
						ORBConnectTask.ConnectionLostListener listener = connectionLostListeners.get(serverId);
						if(listener != null) {
							listener.onConnectionLost(serverId, ErrCode);
						}
					}
					// Drops the serverId entry and closes connecting tasks with the same serverId;
					// the session's lost listener stays registered.
					removeConnectionsByServerId(ClientID);
				}
			}

			@Override
			public void hostConnectionCB(String deviceID, String ClientID,
										 String LocalPort, int ErrCode) {

			}
		};
		TunnelAPIs.mAllLostListener = mListener;
	}

	public static String getVersion(){
		// Appends a fixed wrapper version to the native tunnel version string.
		return TunnelAPIs.getM2MVersion() + " - 2.3.4";
	}
	
	public interface AddPortListener{
		/**
		 * @param isSuccess
		 * @param remote_port the port returned for the added local port, -1 on failure.
		 */
		void onDone(boolean isSuccess, int remote_port);
	}

	/**
	 * Add port to an existing connection of the session.
	 * @param local_port the local port to add.
	 * @param SID
	 * @param listener
	 */
	public synchronized void addPort(final int local_port, final String SID, final AddPortListener listener){
		// Stays -1 when the session has no connected task, so the listener then gets (false, -1).
		int remote_port = -1;
		// Takes the first connected task found in the current connectModes order.
		ORBConnectTask task = getConnectionWithSID(SID);
		if(task != null){
			remote_port = task.AddNewPort(local_port);
		}
		// Success is judged only by a positive port, so 0 counts as failure; the listener runs
		// synchronously while the monitor is held.
		if(listener != null)
			listener.onDone(remote_port > 0, remote_port);
	}

	/**
	 * Connect to a device
	 * @param SessionID Session id
     */
	public void CreateP2PConnectALL(final Context context, final String SessionID,
									String zenvivioAddr, List<Integer> mPorts,
									String m2m_account, String m2m_password,
									ORBConnectTask.ConnectionResultListener resultListener,
									ORBConnectTask.ConnectionLostListener lostListener,
									ORBConnectTask.SpeedTimeListener speedListener){
		// Everything runs under the monitor, so concurrent connect calls start their tasks one
		// batch at a time and cannot interleave with the synchronized end and interrupt methods.
		synchronized(this){
			// First call only: initializes LogObject with the application context and chooses a
			// config directory.
			if(logObject == null){
				synchronized(this){
					logObject = LogObject.getInstance();
					logObject.init(context.getApplicationContext());
					List<File> fileDirs = new ArrayList<File>();
					fileDirs.add(context.getExternalFilesDir(null));
					fileDirs.add(context.getExternalCacheDir());

					// use the first writable directory as config path
					for(File fileDir : fileDirs){
						if(fileDir == null)
							continue;
						String cachePath = fileDir.getPath() +"/";
						File targetFille = new File(cachePath);
						if(!targetFille.exists()){
							if(ORBConnectObject.LogOut)
								Log.e("Nexlink", "Cache folder is not exist. Create it! " + cachePath);
							if(!targetFille.mkdirs()){
								Log.e("Nexlink", "Cache folder is not exist. do not create it! " + cachePath);
							}
						}
						try{
							String filePath = fileDir.getPath() +"/tmp.txt";
							FileOutputStream fos = new FileOutputStream (filePath, true);
							try{
								fos.write(("nexlink connect sdk").getBytes());
							}finally{
								fos.close();
							}

							// The config path is passed with a trailing slash.
							TunnelAPIs.setConfigPath(cachePath);

							if(ORBConnectObject.LogOut){
								Log.i("M2MManager", "setup config path " + cachePath);
							}
						}catch(Exception ex){
							continue;
						}
						break;
					}
				}
			}

			// Validation runs after the log setup, so even a rejected call initializes logging. An
			// empty address reports 3100 and an empty session reports 3003, each with a null task.
			if(zenvivioAddr == null || zenvivioAddr.length() == 0){
				if(resultListener != null) {
					ErrorObject eobj = new ErrorObject();
					resultListener.onComplete(null, eobj.getErrorObject(3100, null));
				}
				Log.e("M2MManager", "nexlink server address error.");
				return;
			}
			if(SessionID == null || SessionID.length() == 0){
				if(resultListener != null) {
					ErrorObject eobj = new ErrorObject();
					resultListener.onComplete(null, eobj.getErrorObject(3003, null));
				}
				if(ORBConnectObject.LogOut){
					Log.e("M2MManager", "nexlink session id null.");
				}
				return;
			}

			// Registered before any task starts; a later call with the same SessionID replaces the
			// earlier listener.
			if(connectionLostListeners != null)
				connectionLostListeners.put(SessionID, lostListener);

			// Shared by all tasks of this call. Each result with a non-null task is first recorded
			// through onTaskConnected and then forwarded, so the caller's listener can be invoked
			// once for each task that reports.
			ORBConnectTask.ConnectionResultListener connectListener = new ORBConnectTask.ConnectionResultListener(){

				@Override
				public void onComplete(ORBConnectTask task, ErrorObject error) {
					if(task != null){
						ORBConnectionManager.this.onTaskConnected(task);
						if(ORBConnectObject.LogOut){
						String msg = "connection ";
						if(task.m2mConnectionType > 0){
							msg += "true ";
						}else{
							msg += "false ";
						}
						msg += task.connect_mode + " ";
						msg += task.connect_time + "ms.";
							Log.i("M2MManager", msg);
						}
					}
					if(resultListener != null)
						resultListener.onComplete(task, error);
				}
			};
			connectModes = this.isWifi ? wifiConnectModes : lanConnectModes;

			// One ORBConnectObject is shared by every task of this call.
			ORBConnectObject connectObj = new ORBConnectObject();
			connectObj.rdz_ip = zenvivioAddr;
			connectObj.SessionID = SessionID;
			connectObj.mPorts = mPorts;
			connectObj.m2m_account = m2m_account;
			connectObj.m2m_password = m2m_password;

			if(ORBConnectObject.LogOut){
				Log.i("M2MManager", "Create connect");
			}

			for(int connect_mode : connectModes){
				ORBConnectTask task = new ORBConnectTask(connect_mode, connectObj, connectListener, speedListener);
				// Registered before StartConnect, so a result reported by the task can find and
				// remove its entry.
				connectingTasks.put(task._keyId, task);
				task.StartConnect();
			}
		}
	}



	//region Task life.

	private void onTaskConnected(ORBConnectTask task){
		// Runs for every task result, successful or not: only a positive m2mConnectionType counts
		// as connected, and the task always leaves connectingTasks.
		String SID = task.SessionID;
		String serverId = task.serverId;
		this.lock.lock();

		if(task.m2mConnectionType > 0) {
			// Keyed by serverId, so a second successful mode for the same serverId replaces the
			// first entry.
			connectedTasks.put(serverId, task);
		}

		connectingTasks.remove(task._keyId);
		this.lock.unlock();

		// LAN connection established: stop the other modes that are still connecting
		if(task.m2mConnectionType == TunnelAPIs.TYPE_LAN){
			// For each mode with no connected task for this session, its pending task is
			// cancelled; modes that have already connected are left alone.
			for(int connect_mode : connectModes){
				ORBConnectTask connectedTask = getConnectionWithSID(SID, connect_mode);
				if(connectedTask == null){
					if(ORBConnectObject.LogOut){
						Log.i("M2MManager", "lan mode ok. Stop connect to " + connect_mode);
					}
					InterruptConnectWithSID(SID, connect_mode);
				}
			}
		}
		// A connected task starts its command test. A failure with both a negative type and a
		// negative error code ends the whole session, including its lost listener; other failures,
		// such as type -1 with error 0, leave the other modes running.
		if(task.m2mConnectionType > 0){
			task.StartCMDTest();
		}else if(task.m2mConnectionType < 0 && task.mErrorcode < 0){
			endConnectionWithSID(task.SessionID);
		}
	}
	
	/**
	 * Give up connecting to this device
	 * @param SID
	 * @param connect_mode
	 */
	public synchronized void InterruptConnectWithSID(String SID, int connect_mode){
		// Matches exactly one key form, e.g. "abc-2" for SID "abc" and mode 2.
		String _keyid =SID + "-" + connect_mode;
		// Keys are collected first and removed after the loop, so the map is not changed while its
		// entries are being iterated.
		List<String> removeKeys = new ArrayList<String>();
		this.lock.lock();
		for(Map.Entry<String,ORBConnectTask> entry : connectingTasks.entrySet()){
			if(entry.getKey().equals(_keyid)) {
				entry.getValue().CloseConnect();
				removeKeys.add(entry.getKey());
			}
		}
		for(String key : removeKeys){
			connectingTasks.remove(key);
		}
		lock.unlock();
		removeKeys.clear();

	}

	/**
	 * Give up all connecting to this device(all connect mode)
	 * @param SID
	 */
	public synchronized void InterruptConnectWithSID(String SID){
		this.lock.lock();
		List<String> removeKeys = new ArrayList<String>();

		for(Map.Entry<String,ORBConnectTask> entry : connectingTasks.entrySet()){
			// Matches every connecting key that starts with SID, covering all modes of the
			// session.
			if(entry.getKey().startsWith(SID)){
				ORBConnectTask task = entry.getValue();

				task.CloseConnect();
				removeKeys.add(entry.getKey());
			}
		}

		for(String key : removeKeys){
			connectingTasks.remove(key);
		}
		removeKeys.clear();
		lock.unlock();
	}

	/**
	 * End all established connections.
	 */
	public synchronized boolean endAllConnections(){
		// True if at least one serverId had a connected task to close. Iterates a copy of the keys
		// because each end call removes entries from connectedTasks.
		boolean ok = false;
		for(String serverId : new ArrayList<String>(connectedTasks.keySet())){
			if(endConnectionWithServerId(serverId)){
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * End a successful connection with the device.
	 * @param SID
	 * @param connect_mode
	 */
	public synchronized boolean endConnectionWithSID(String SID, int connect_mode){
		// Closes only the matching task, but the removal also closes connecting tasks that share
		// its serverId.
		ORBConnectTask task = getConnectionWithSID(SID, connect_mode);
		if(task != null){
			task.CloseConnect();
			removeConnectionsByServerId(task.serverId);
			return true;
		}
		return false;
	}

	/**
	 * End all connections with the device(all connect mode)
	 * @param SID
	 */
	public synchronized boolean endConnectionWithSID(String SID){
		// Rejects null or empty input up front; with an empty prefix, startsWith would match every
		// key.
		if(SID == null || SID.length() == 0)
			return false;
		boolean ok = false;
		// connectedTasks is keyed by serverId, so this matches serverIds that begin with SID.
		for(Map.Entry<String, ORBConnectTask> entry : connectedTasks.entrySet()){
			if(entry.getKey().startsWith(SID)) {
				(entry.getValue()).CloseConnect();
				ok = true;
			}
		}
		// Clears both maps and the session's lost listener after every match has been closed.
		this.removeConnectionsBySID(SID);
		return ok;
	}

	public synchronized boolean endConnectionWithServerId(String serverId){
		boolean ok = false;
		// Returns true only if a task was found and closed; the removal runs either way and purges
		// connecting tasks with that serverId.
		ORBConnectTask task = getConnectionWithServerId(serverId);
		if(task != null){
			task.CloseConnect();
			ok = true;
		}
		this.removeConnectionsByServerId(serverId);
		return ok;
	}

	public synchronized ORBConnectTask getConnectionWithSID(String SID){
		ORBConnectTask conTask = null;
		// Returns the first hit in mode order, e.g. LAN before P2P under the wifi modes.
		final int[] connect_modes = connectModes;
		for(int connect_mode : connect_modes){
			conTask = getConnectionWithSID(SID,connect_mode);
			if(conTask != null)
				break;
		}
		return conTask;
	}
	
	public synchronized ORBConnectTask getConnectionWithSID(String SID,int connect_mode){
		// With a null serverId and a positive mode, entries match by mode bits only.
		return findConnectionTask(SID, connect_mode, null);
	}

	private synchronized void removeConnectionsByServerId(String serverId) {
		lock.lock();
		// The entry is removed before the null check; with a null serverId, connectingTasks is
		// left untouched.
		connectedTasks.remove(serverId);
		if(serverId == null){
			lock.unlock();
			return;
		}

		List<String> removeKeys = new ArrayList<String>();
		for(Map.Entry<String, ORBConnectTask> entry : connectingTasks.entrySet()){
			try{
				// Connecting tasks carrying the same serverId are closed and dropped; an entry
				// whose task is null is skipped through the catch.
				if((entry.getValue()).serverId != null && (entry.getValue()).serverId.equals(serverId)) {
					(entry.getValue()).CloseConnect();
					removeKeys.add(entry.getKey());
				}
			}catch (NullPointerException ex){

			}
		}
		for(String key : removeKeys){
			connectingTasks.remove(key);
		}
		removeKeys.clear();

		lock.unlock();
	}

	private synchronized void removeConnectionsBySID(String SID){
		List<String> removeKeys = new ArrayList<String>();
		lock.lock();
		// Two passes: connected entries whose key starts with SID, then connecting tasks whose
		// getSID() equals SID exactly.
		for(Map.Entry<String, ORBConnectTask> entry : connectedTasks.entrySet()){
			if(entry.getKey().startsWith(SID)) {
				removeKeys.add(entry.getKey());
			}
		}
		for(String key : removeKeys){
			connectedTasks.remove(key);
		}
		removeKeys.clear();

		for(Map.Entry<String, ORBConnectTask> entry : connectingTasks.entrySet()){
			if(entry.getValue().getSID().equals(SID)) {
				entry.getValue().CloseConnect();
				removeKeys.add(entry.getKey());
			}
		}
		for(String key : removeKeys){
			connectingTasks.remove(key);
		}
		// The session's lost listener is dropped last, so no further drop is reported for it.
		this.connectionLostListeners.remove(SID);

		lock.unlock();
	}

	public synchronized ORBConnectTask getGoing(String SessionID){
		ORBConnectTask find = null;
		for(Map.Entry<String,ORBConnectTask> entry : connectingTasks.entrySet()){
			// Returns the first connecting task whose key starts with SessionID, or null; which
			// one comes first depends on the map's internal order.
			if(entry.getKey().startsWith(SessionID)){
				if(find == null){
					find = entry.getValue();
					break;
				}
			}
		}
		return find;
	}

	public synchronized ORBConnectTask getConnectionWithServerId(String serverId){
		// Searches keys that start with the text before the first underscore and then requires an
		// exact match, e.g. "abc_7" searches under "abc" and accepts only the key "abc_7". A null
		// serverId throws here.
		return findConnectionTask(serverId.split("_")[0], 0, serverId);
	}

	private synchronized ORBConnectTask findConnectionTask(String SID, int connectModes, String serverId){
		// An empty map returns null without taking the lock.
		if(connectedTasks == null || connectedTasks.size() == 0)
			return null;
		ORBConnectTask find = null;
		lock.lock();
		for(Map.Entry<String, ORBConnectTask> entry : connectedTasks.entrySet()){
			if(entry.getKey().startsWith(SID)){
				// With a positive mode, an entry matches when its connect_mode shares any bit with
				// it: 2 & 6 = 2 matches, while 2 & 4 = 0 is skipped. Otherwise a given serverId
				// must equal the key exactly.
				if(connectModes > 0){
					if((entry.getValue().connect_mode & connectModes) <= 0){
						continue;
					}
				}else if(serverId != null){
					if(!entry.getKey().equals(serverId)){
						continue;
					}
				}
				// There is no break, so the last matching entry in iteration order wins.
				find = entry.getValue();
			}
		}
		lock.unlock();
		return find;
	}

	//endregion
}
