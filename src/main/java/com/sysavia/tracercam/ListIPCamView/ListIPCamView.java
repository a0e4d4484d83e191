/*
 * Shows either the IP camera list or the DVR list from the application's shared IPCamPool,
 * depending on the application's current mode, and routes taps, long-press menus and buttons to
 * viewer, edit, search, event and delete screens. In IPCam mode, pool entries that share an IP and
 * port collapse into one row. updateShowList rebuilds myMultiMap from row positions to pool
 * indices on each refresh, and clicks, edit, delete and the context menu all translate row
 * positions through it. Every redraw goes through a refreshListView posted to ListRefreshHandler,
 * triggered by service messages, sorting, deletion, reload and edit-mode changes. The service
 * message handler is registered only between onResume and onPause.
 */
package com.sysavia.tracercam.ListIPCamView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListDvrView.ListDvrAdapter;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditViewTab;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.PushVideo.PushListActivity;
import com.sysavia.tracercam.QuadDvrView.QuadDvrView;
import com.sysavia.tracercam.QuadIPCamView.QuadIPCamView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.UIComponent.ProgressDialog;
import com.sysavia.tracercam.iProSecuMainMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The lint suppression covers the HashMap keyed by Integer used for myMultiMap.
 */
@SuppressLint("UseSparseArrays")
public class ListIPCamView extends AppCompatActivity {
	private static final String TAG = "ListIPCamView";
	/**
	 * Sort tabs; tabSelected marks the active one and removes its click listener so it cannot
	 * re-trigger the same sort.
	 */
	private LinearLayout mSortByTitleBtn;
	private LinearLayout mSortByIpBtn;
	private LinearLayout mSortByStatusBtn;

	/**
	 * One ListView serves both modes; onResume gives it either the IPCam adapter or the DVR
	 * adapter.
	 */
	private ListView mListIPCamView;
	private LinearLayout mSortIPCamButton;
	private LinearLayout mAddIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mQuadIPCamButton;
	private LinearLayout mEventButton;
	/**
	 * Hidden while in edit mode and made visible again when edit mode ends through the home button
	 * or the back key.
	 */
	private LinearLayout mButtonBar;
	private IPCamApplication mIPCamApplication;
	private Context mContext;
	/**
	 * Created in onCreate but registered only in onResume and deregistered in onPause, so refresh
	 * messages reach this screen only while it is in the foreground.
	 */
	private ListIPCamHandler mListIPCamHandler;
	private IPCamPool mIPCamPool;
	/**
	 * Only the adapter for the current mode is set on the list; refreshListView skips whichever
	 * one is still null.
	 */
	private ListIPCamAdapter mIPCamAdapter;
	private ListDvrAdapter mDvrAdapter;

	// For device API
	private NodeSite mNodeSite;
	/**
	 * Replaced with a new NodeConnection by each checkFw thread and each delete task before it
	 * makes requests.
	 */
	protected NodeConnection mConnection;
	/**
	 * Written by the background thread started in checkFw.
	 */
	private boolean mFwIsNew;

	// 0: by IP, 1: by title, 2: by status
	private int mSortState = 1;
	/**
	 * Passed to the adapters on every refresh and decides which action bar layout and options menu
	 * are shown.
	 */
	private boolean mEditState = false;
	/**
	 * Guards synReload so a second reload thread is not started while one runs; the running thread
	 * clears it as its last step.
	 */
	private boolean isReloadThreadExist;

	/**
	 * Created during activity construction on the main thread, so posted refreshListView runnables
	 * run on the UI thread, including those posted by the reload thread.
	 */
	private Handler ListRefreshHandler = new Handler();

	// For IPCam, when 1 IP has many ports, the mutiMap record list's arrayId and
	// node's arrayId
	private Map<Integer, List<Integer>> myMultiMap = null;
	/**
	 * Context menu item IDs offset from Menu.FIRST; onContextItemSelected dispatches on the EDIT
	 * and REMOVE IDs.
	 */
	public static final int MENU_ITEM_INSERT = Menu.FIRST;
	public static final int MENU_ITEM_REMOVE = Menu.FIRST + 1;
	public static final int MENU_ITEM_EDIT = Menu.FIRST + 2;

	/**
	 * Maps the view-type choice to a split mode: index 1 gives 4, 2 gives 9 and 3 gives 16. The
	 * raw index is also sent as VIEWTYPE.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int selectedItem) {
			// Index 0, which is preselected in the dialog, opens nothing; the dialog is dismissed
			// in either case.
			if (selectedItem > 0) {
				switch (selectedItem) {
					case 1:
						mIPCamApplication.setIpcamSplitMode(4);
						break;

					case 2:
						mIPCamApplication.setIpcamSplitMode(9);
						break;

					case 3:
						mIPCamApplication.setIpcamSplitMode(16);
						break;
				}
				Intent quadViewIntent = new Intent(mContext, QuadIPCamView.class);
				quadViewIntent.putExtra("VIEWTYPE", selectedItem);
				quadViewIntent.putExtra("isVideoServer", 0);
				mContext.startActivity(quadViewIntent);
			}
			dialog.dismiss();
		}

	};

	/**
	 * Returns one row per distinct IP and port pair, keeping the first pool entry of each, and
	 * replaces myMultiMap. Example: pool 0=A:80, 1=B:80, 2=A:80 gives rows [0, 1] and map
	 * {0:[0,2], 1:[1]}.
	 */
	public ArrayList<IPCamController> updateShowList(){
		ArrayList<IPCamController> nodes = mIPCamPool.getIPCamList();
        // A copy, so removing duplicate rows leaves the pool's own list unchanged.
        ArrayList<IPCamController> showNodeList = new ArrayList<IPCamController>(mIPCamPool.getIPCamList());
        Vector vIP = new Vector();
        Vector vPort = new Vector();
        myMultiMap = new HashMap<>();
		// Keep only the first node of every IP/port pair
		for(int i=0;i<showNodeList.size();) {
                boolean duplicate = false;
                for (int k = 0; k < vIP.size(); k++) {
                        if (showNodeList.get(i).getSite().getIp().equals(vIP.get(k))
                                && showNodeList.get(i).getSite().getPort().equals(vPort.get(k))) {
                                duplicate = true;
                                break;
                        }
                }
                if (duplicate) {
		                showNodeList.remove(i);
                }
                else{
		                vIP.add(showNodeList.get(i).getSite().getIp());
		                vPort.add(showNodeList.get(i).getSite().getPort());
		                i++;
		                }
        }

		// Kept pairs are stored in vIP and vPort in row order, so index i here is also row i of
		// showNodeList. The inner scan gathers every pool index with that pair, in ascending
		// order.
		for(int i=0;i<vIP.size();i++) {
                List<Integer> sameIp = new ArrayList<>();
                for(int j=0;j<nodes.size();j++){
                        if(nodes.get(j).getSite().getIp().equals(vIP.get(i)) && nodes.get(j).getSite().getPort().equals(vPort.get(i))){
			                sameIp.add(j);
			            }
				}
                myMultiMap.put(new Integer(i), sameIp);
        }
        return showNodeList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only views and shared objects are bound here; click listeners are attached later by
		// activateButtons in onResume.
		setContentView(R.layout.list_ipcam);

		mSortByTitleBtn = (LinearLayout) findViewById(R.id.list_sort_by_title);
		mSortByIpBtn = (LinearLayout) findViewById(R.id.list_sort_by_ip);
		mSortByStatusBtn = (LinearLayout) findViewById(R.id.list_sort_by_status);
		mListIPCamView = (ListView) findViewById(R.id.ipcam_list_view);
		mSortIPCamButton = (LinearLayout) findViewById(R.id.list_ipcam_sort_ipcam_button);
		mAddIPCamButton = (LinearLayout) findViewById(R.id.list_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout) findViewById(R.id.list_ipcam_search_ipcam_button);
		mQuadIPCamButton = (LinearLayout) findViewById(R.id.list_ipcam_go_quad_view_button);
		mEventButton = (LinearLayout) findViewById(R.id.list_ipcam_event_log);
		mButtonBar = (LinearLayout) findViewById(R.id.list_tab_button);

		mIPCamApplication = IPCamApplication.getInstance();
		mContext = this;
		mListIPCamHandler = new ListIPCamHandler(this);
		mIPCamPool = mIPCamApplication.getIPCamPool();
	}// onCreate()

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the tab highlight for the current sort state before the list is rebuilt.
		tabSelected(mSortState);
		if (mEditState) {
			EditStateActionBar();
		} else {
			NormalStateActionBar();
		}

		if (mIPCamApplication.inIPCamMode()) {
			mIPCamApplication.setListView();
			// When ListNodeEditViewTab.isVidoeServerBack is set, it is cleared, the current camera
			// count is stored as the right list size, the pool is emptied and a refresh is posted
			// before the list is built.
			if(ListNodeEditViewTab.isVidoeServerBack == true){
        		ListNodeEditViewTab.isVidoeServerBack = false;
        		int num = mIPCamPool.getIPCamList().size();
        		mIPCamApplication.setRightListSize(num);
        		mIPCamPool.removeAll();
        		
        		mIPCamApplication.setListViewLoading();
        		ListRefreshHandler.post(new refreshListView());
        	}
			// Builds a new adapter on each resume from the deduplicated rows, which also rebuilds
			// myMultiMap for the click handlers.
			ArrayList<IPCamController> showList = updateShowList();
			
			
			mIPCamAdapter = new ListIPCamAdapter(this, showList, mEditState);
			mListIPCamView.setAdapter(mIPCamAdapter);
		} else {
			// DVR mode records the IPCam count as the right list size and posts a refresh before
			// setting the DVR adapter.
			mIPCamApplication.setRightListSize(mIPCamPool.getIpcamSize());
			ListRefreshHandler.post(new refreshListView());
			// The adapter gets a copy, since sort and delete change the pool's list off the UI thread.
			ArrayList<DvrController> nodes = new ArrayList<DvrController>(mIPCamPool.getDvrList());
			mDvrAdapter = new ListDvrAdapter(this, nodes, mEditState);
			mListIPCamView.setAdapter(mDvrAdapter);
		}
		// Reattaches listeners that handlers which start another activity (add, search, event log)
		// had removed without restoring.
		activateButtons();

		// Registered last, so messages arriving from now on find the adapter already set.
		mListIPCamHandler.register();
	}// onResume()

	@Override
	protected void onPause() {
		// Deregistering before the superclass pause stops refresh messages while the screen is not
		// visible.
		mListIPCamHandler.deregister();
		super.onPause();
	}// onPause()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.button_list_edit, menu);
		return true;
	}// onCreateOptionsMenu()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and re-inflated only in normal mode, so edit mode shows no option
		// items; supportInvalidateOptionsMenu after each mode change triggers this.
		menu.clear();
		if (!mEditState) {
			MenuInflater inflater = new MenuInflater(getApplication());
			inflater.inflate(R.menu.button_list_edit, menu);
		}
		return true;
	}// onPrepareOptionsMenu()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home leaves edit mode when it is active and otherwise navigates back; the back key in
		// onKeyDown repeats the same steps.
		case android.R.id.home: {
			if (mEditState) {
				mEditState = false;
				ListRefreshHandler.post(new refreshListView());
				mButtonBar.setVisibility(View.VISIBLE);
				supportInvalidateOptionsMenu();
				NormalStateActionBar();
			} else {
				iProSecuMainMenu.goBack(this);
			}
		}
			break;

		case R.id.menu_reload_list:
			synReload();
			break;

		// Entering edit mode posts a refresh so the adapter redraws with the edit flag, then hides
		// the button bar and swaps the menu and action bar.
		case R.id.menu_edit: {
			if (!mEditState) {
				mEditState = true;
				ListRefreshHandler.post(new refreshListView());
				mButtonBar.setVisibility(View.GONE);
				supportInvalidateOptionsMenu();
				EditStateActionBar();
			}
		}
			break;

		case R.id.menu_sort: {
			ShowSortDialog();
		}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}// onOptionsItemSelected()

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, so the superclass never handles it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (mEditState) {
				mEditState = false;
				ListRefreshHandler.post(new refreshListView());
				mButtonBar.setVisibility(View.VISIBLE);
				supportInvalidateOptionsMenu();
				NormalStateActionBar();
			} else {
				iProSecuMainMenu.goBack(this);
			}
		}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}// onKeyDown()

	/**
	 * Nothing is preselected (-1). Picking a mode stores it, sorts in the background and updates
	 * the tab highlight; the cancel button only closes the dialog.
	 */
	private void ShowSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(R.array.sorting_modes, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selection) {
				dialog.cancel();
				mSortState = selection;
				new SortIPCamAsync().execute(selection);
				tabSelected(mSortState);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selection) {

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}// ShowSortDialog()

	/**
	 * Each tab is first cleared and given SortIPCam, then the tab matching sortState is selected
	 * and loses its listener. A value outside 0 to 2 leaves all three tabs unselected and
	 * clickable.
	 */
	private void tabSelected(int sortState) {
		mSortByTitleBtn.setSelected(false);
		mSortByIpBtn.setSelected(false);
		mSortByStatusBtn.setSelected(false);

		mSortByTitleBtn.setOnClickListener(SortIPCam);
		mSortByIpBtn.setOnClickListener(SortIPCam);
		mSortByStatusBtn.setOnClickListener(SortIPCam);

		switch (sortState) {
		case 0:
			mSortByIpBtn.setSelected(true);
			mSortByIpBtn.setOnClickListener(null);
			break;

		case 1:
			mSortByTitleBtn.setSelected(true);
			mSortByTitleBtn.setOnClickListener(null);
			break;

		case 2:
			mSortByStatusBtn.setSelected(true);
			mSortByStatusBtn.setOnClickListener(null);
			break;
		}
	}// tabSelected()

	/**
	 * Maps the tapped tab to sort state 0 (IP), 1 (title) or 2 (status). Buttons are reattached
	 * right away, and the sort's progress dialog covers the screen until the sort is done.
	 */
	private View.OnClickListener SortIPCam = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deactivateButtons();

			switch (view.getId()) {
			case R.id.list_sort_by_ip:
				mSortState = 0;
				break;
			case R.id.list_sort_by_status:
				mSortState = 2;
				break;
			case R.id.list_sort_by_title:
				mSortState = 1;
				break;
			}
			new SortIPCamAsync().execute(mSortState);

			tabSelected(mSortState);

			activateButtons();
		}
	};

	/**
	 * Clears both the camera and DVR selections to -1 and opens the edit screen with EditMode 4;
	 * listeners stay detached until onResume.
	 */
	private View.OnClickListener AddIPCam = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deactivateButtons();
			
			mIPCamApplication.setIPCamSelected(-1);
			mIPCamApplication.setDvrSelected(-1);
			
			Intent goEditIPCamIntent = new Intent(mContext, ListNodeEditTabLayout.class);
			goEditIPCamIntent.putExtra("EditMode", 4);
			mContext.startActivity(goEditIPCamIntent);
		}
	};
	/**
	 * Passes the boolean mode flag so discovery searches for the current device kind.
	 */
	private View.OnClickListener SearchIPCam = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deactivateButtons();
			Intent huntAutoDiscoveryIntent = new Intent(ListIPCamView.this, HuntAutoDiscovery.class);
			huntAutoDiscoveryIntent.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
			startActivity(huntAutoDiscoveryIntent);
		}
	};
	/**
	 * The target device type follows the current mode; FROM_PUSH is false when the log is opened
	 * from this list.
	 */
	private View.OnClickListener EventLog = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deactivateButtons();
			Intent pushEventIntent = new Intent(ListIPCamView.this, PushListActivity.class);
			if (mIPCamApplication.inIPCamMode())
				pushEventIntent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam);
			else
				pushEventIntent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR);
			pushEventIntent.putExtra("FROM_PUSH", false);
			startActivity(pushEventIntent);
		}
	};

	/**
	 * Offers the view-type dialog only when the pool holds at least one camera; otherwise it shows
	 * a toast.
	 */
	private View.OnClickListener GoQuadIPCam = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deactivateButtons();

			if (mIPCamPool.getIpcamSize() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setSingleChoiceItems(R.array.viewtype, 0, viewTypeSelected);
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				Toast.makeText(mContext, R.string.error_no_ipcam, Toast.LENGTH_SHORT).show();
			}

			activateButtons();
		}
	};

	private AdapterView.OnItemClickListener GoSingleIPCam = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			deactivateButtons();
			
			// Use the lowest node index sharing this row's IP and port
			int pos=0;
			// Row position is looked up in the map built by the last updateShowList. Example: row
			// 0 with [0, 2] resolves to pool index 0.
			List<Integer> posArray = myMultiMap.get(position);
			if(myMultiMap!=null && posArray.size()>0){
				// Sentinel start value for the minimum scan over the row's pool indices.
				pos = 999999;
				for(int j=0;j<posArray.size();j++){
					if(posArray.get(j) < pos)
						pos = posArray.get(j);
				}
			}
			else
				pos = position;

			// The node's state picks the action: online opens a viewer, loading or bad account
			// shows a toast, and any other state starts a reload.
			IPCamController ipcam = mIPCamPool.getIPCam(pos);
			if (ipcam.getState().isOnline()) {
	            mIPCamApplication.setIPCamSelected(pos);
	            
	            // Firmware mode is set to old first; for a non video server it switches to new
	            // when the push state is not "NOT_SET".
	            mIPCamApplication.enterFwIsOld();

	            Intent myIntent;
	            // A video server opens the quad view starting at the selected pool index instead
	            // of the single view.
	            if (ipcam.getState().isVideoServer) {
	                myIntent = new Intent(mContext, QuadIPCamView.class);
	                myIntent.putExtra("isVideoServer", 1);
	                myIntent.putExtra("videoServerStartPosition", mIPCamApplication.getIPCamSelected());
	            } else {
	                if (!ipcam.getSite().getPushState().equals("NOT_SET"))
	                    mIPCamApplication.enterFwIsNew();
	                myIntent = new Intent(mContext, SingleIPCamView.class);
	                myIntent.putExtra("isVideoServer", 0);
	            }
	            mContext.startActivity(myIntent);
			}// if
			else if (ipcam.getState().isLoading()) {
				String msg = mContext.getString(R.string.is_still_loading);
				msg = ipcam.getSite().getName() + " " + msg;
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}// else if
			else if (ipcam.getState().isBadAccount()) {
				String msg = mContext.getString(R.string.has_bad_account);
				msg = ipcam.getSite().getName() + " " + msg;
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}// else if
			else {
				// The ID is read before the node is marked loading, and the service is asked to
				// refresh that ID.
				Integer targetIpcamId = mIPCamPool.getIPCam(pos).getSite().getId();
				
				mIPCamPool.getIPCam(pos).getState().setLoading();

				// Nodes with a UID have their service in mOrewebP2P stopped and started again
				// before the refresh request.
				if (mIPCamPool.getIPCam(pos).getSite().getUid()!=null) {
					mNodeSite = mIPCamPool.getIPCam(pos).getSite();
					IPCamApplication.getInstance().mOrewebP2P.stopService(mNodeSite);
					IPCamApplication.getInstance().mOrewebP2P.startService(mNodeSite);
				}
				
				Intent gottaGetThemAll = new Intent(mContext, IPCamService.class);
				gottaGetThemAll.putExtra("Command", IPCamService.COMMAND_IPCAM_REFRESH);
				gottaGetThemAll.putExtra("IPCamId", targetIpcamId);
				mContext.startService(gottaGetThemAll);
				// Posting a refresh redraws the row in its new loading state right away.
				ListRefreshHandler.post(new refreshListView());
			}// else

			activateButtons();
		}// onItemClick()
	};

	/**
	 * The DVR list is not deduplicated, so the row position is used directly as the pool index;
	 * channel 0 is selected on entry.
	 */
	private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DvrController dvr = mIPCamPool.getDvr(position);
			if (dvr.getState().isOnline()) {
				mIPCamApplication.setDvrSelected(position);
				mIPCamApplication.setChannelSelected(0);
				
				// An empty MAC means old firmware; otherwise a push state other than "NOT_SET"
				// means new firmware and anything else means old. In each branch, one video opens
				// SingleIPCamView and more than one opens QuadDvrView.
				if (dvr.getSite().getMac().equals("")) {
					if (dvr.getState().getVideoNumber() == 1) {
						mIPCamApplication.enterFwIsOld();
						Intent singleDvrIntent = new Intent(mContext, SingleIPCamView.class);
						mContext.startActivity(singleDvrIntent);
					} else {
						mIPCamApplication.enterFwIsOld();
						Intent dvrQuadViewIntent = new Intent(mContext, QuadDvrView.class);
						mContext.startActivity(dvrQuadViewIntent);
					}
				} else
					if (!dvr.getSite().getPushState().equals("NOT_SET")) {
						if (dvr.getState().getVideoNumber() == 1) {
							mIPCamApplication.enterFwIsNew();
							Intent singleDvrIntent = new Intent(mContext, SingleIPCamView.class);
							mContext.startActivity(singleDvrIntent);
						} else {
							mIPCamApplication.enterFwIsNew();
							Intent dvrQuadViewIntent = new Intent(mContext, QuadDvrView.class);
							mContext.startActivity(dvrQuadViewIntent);
						}
					} else {
						if (dvr.getState().getVideoNumber() == 1) {
							mIPCamApplication.enterFwIsOld();
							Intent singleDvrIntent = new Intent(mContext, SingleIPCamView.class);
							mContext.startActivity(singleDvrIntent);
						} else {
							mIPCamApplication.enterFwIsOld();
							Intent dvrQuadViewIntent = new Intent(mContext, QuadDvrView.class);
							mContext.startActivity(dvrQuadViewIntent);
						}
					}
			}// if
			else if (dvr.getState().isLoading()) {
				String errorMsg = dvr.getSite().getName();
				String msg = mContext.getString(R.string.is_still_loading);
				errorMsg = errorMsg + " " + msg;
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
			}// else if
			else if (dvr.getState().isBadAccount()) {
				String errorMsg = dvr.getSite().getName();
				String msg = mContext.getString(R.string.has_bad_account);
				errorMsg = errorMsg + " " + msg;
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
			}// else if
			else {
				// The DVR is marked loading, and IPCamService is asked to load that DVR's
				// parameters by its site ID.
				mIPCamPool.getDvr(position).getState().setLoading();
				
				Intent gottaGetThemAll = new Intent(mContext, IPCamService.class);
				gottaGetThemAll.putExtra("Command", IPCamService.COMMAND_LOAD_DVR_PARAMETER);
				gottaGetThemAll.putExtra("DvrId", mIPCamPool.getDvr(position).getSite().getId());
				mContext.startService(gottaGetThemAll);
				ListRefreshHandler.post(new refreshListView());
			}// else

			activateButtons();
		}// onItemClick()
	};

	/**
	 * Shows a non-cancelable progress dialog, sorts the pool for the current mode in the
	 * background, then posts a refresh and closes the dialog.
	 */
	private class SortIPCamAsync extends AsyncTask<Integer, Void, Void> {
		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String title = mContext.getString(R.string.sorting_ipcam);
			mProgressDialog = ProgressDialog.show(mContext, null, title, true, false);
		}

		@Override
		protected Void doInBackground(Integer... mode) {
			if (mIPCamApplication.inIPCamMode()) {
				// mode[0] is the sort state: 0 by IP, 1 by title, 2 by status.
				mIPCamPool.sortIPCam(mode[0]);
			} else {
				mIPCamPool.sortDvr(mode[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ListRefreshHandler.post(new refreshListView());
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Item clicks go to the IPCam or DVR handler depending on the current mode. The sort button
	 * opens the sort dialog.
	 */
	private void activateButtons() {
		if (mIPCamApplication.inIPCamMode()) {
			mListIPCamView.setOnItemClickListener(GoSingleIPCam);
		} else {
			mListIPCamView.setOnItemClickListener(GoSingleDvr);
		}
		// The activity itself builds the long-press menu in onCreateContextMenu.
		mListIPCamView.setOnCreateContextMenuListener(this);
		// The sort button opens the choice dialog instead of sorting directly.
		mSortIPCamButton.setOnClickListener(view -> ShowSortDialog());
		mAddIPCamButton.setOnClickListener(AddIPCam);
		mSearchIPCamButton.setOnClickListener(SearchIPCam);
		mQuadIPCamButton.setOnClickListener(GoQuadIPCam);
		mEventButton.setOnClickListener(EventLog);
	}// activateButtons()

	/**
	 * Removes the listeners so repeated taps do nothing while a handler runs; the three sort tabs
	 * are not affected.
	 */
	private void deactivateButtons() {
		mListIPCamView.setOnItemClickListener(null);
		mListIPCamView.setOnCreateContextMenuListener(null);
		mSortIPCamButton.setOnClickListener(null);
		mAddIPCamButton.setOnClickListener(null);
		mSearchIPCamButton.setOnClickListener(null);
		mQuadIPCamButton.setOnClickListener(null);
		mEventButton.setOnClickListener(null);
	}// deactivateButtons()

	/**
	 * In IPCam mode the row position becomes the lowest pool index sharing that row. EditMode is 1
	 * without a UID and 2 with one.
	 */
	public void itemEdit(int s32SelectedIPCamSN) {
		Intent goEditIPCamIntent = new Intent(mContext, ListNodeEditTabLayout.class);
		if (mIPCamApplication.inIPCamMode()) {
			List<Integer> posArray = myMultiMap.get(s32SelectedIPCamSN);
			// Index 0 is the lowest pool index, since the lists are built in ascending order; this
			// matches the index the click handler uses.
			s32SelectedIPCamSN = posArray.get(0);
			mIPCamApplication.setIPCamSelected(s32SelectedIPCamSN);
			if (mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().getUid() == null) {
				goEditIPCamIntent.putExtra("EditMode", 1);
			} else {
				goEditIPCamIntent.putExtra("EditMode", 2);
			}
		} else {
			mIPCamApplication.setDvrSelected(s32SelectedIPCamSN);
			if (mIPCamPool.getDvr(s32SelectedIPCamSN).getSite().getUid() == null) {
				goEditIPCamIntent.putExtra("EditMode", 1);
			} else {
				goEditIPCamIntent.putExtra("EditMode", 2);
			}
		}
		// selectEditPosition carries the resolved pool index in IPCam mode and the row position in
		// DVR mode.
		goEditIPCamIntent.putExtra("IsFromEdit", true);
		goEditIPCamIntent.putExtra("selectEditPosition", s32SelectedIPCamSN);

		mContext.startActivity(goEditIPCamIntent);
	}// itemEdit()
	
	/**
	 * Each call starts its own delete task for one pool index.
	 */
	public void itemDelete(int s32SelectedIPCamSN) {
		new deleteItemProcess(this, s32SelectedIPCamSN).execute();
	}// itemDelete()
	
	/**
	 * Asks for confirmation first. In IPCam mode every pool index behind the row is deleted,
	 * highest first, so removing a later entry does not shift the lower indices still waiting.
	 * Example: [0, 2] deletes 2 and then 0.
	 */
	public void checkItemDelete(final int s32SelectedIPCamSN) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mContext.getString(R.string.check_delete_dialog));
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mIPCamApplication.inIPCamMode()){
					List<Integer> posArray = myMultiMap.get(s32SelectedIPCamSN);
					if(myMultiMap!=null && posArray.size()>0){
						for(int j=posArray.size()-1; j>=0; j--){
							itemDelete(posArray.get(j));							
						}
					}
				}else{
					itemDelete(s32SelectedIPCamSN);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}// checkItemDelete()
	
	/**
	 * The background thread sets mFwIsNew to true on a non-null response and to false on any
	 * exception; a null response leaves it unchanged.
	 */
	public boolean checkFw(final int s32SelectedIPCamSN) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mConnection = new NodeConnection();
				String getPushSetApi_CheckFW = mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().CheckFW();
				try {
					String response = mConnection.getTextFromURL(getPushSetApi_CheckFW);
					if (response != null) {
						LogUtil.d("getPushSetApi_CheckFW = " + response);
						mFwIsNew = true;
					}
				} catch (Exception e) {
					// Old FW
					mFwIsNew = false;
					e.printStackTrace();
				}
			}
		}).start();

		return mFwIsNew;
	}// checkFw()

	/**
	 * For one pool index: shows progress at 0, stops the P2P service, sends both push-setting
	 * requests, removes the node from the pool, shows 100, then either refreshes the list or shows
	 * a toast with the node's name.
	 */
	private class deleteItemProcess extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mDialog;
		private Boolean removeResult;
		private int s32SelectedIPCamSN;
		/**
		 * Shadows the activity's mContext and is set from the constructor argument.
		 */
		private Context mContext;

		public deleteItemProcess(Context context, int SelectedIPCamSN) {
			mContext = context;
			s32SelectedIPCamSN = SelectedIPCamSN;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage("Delete...");
			mDialog.setCancelable(false);
			// Horizontal progress bar
			mDialog.setProgressStyle(1);
			mDialog.show();
		}// onPreExecute()

		@Override
		protected Void doInBackground(Void... params) {
			// Show 0%
			publishProgress(0);
			mConnection = new NodeConnection();

			if (mIPCamApplication.inIPCamMode()) {
				// NEW  FW using HTTP GET
				String getPushSetApi_pushset = mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().getPushSetApi(false);
				// NEW  FW using AWS
				String getPushSetApi_aws = mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().getAWSPushDeviceSetApi(false,
						mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().getMac());
				
				// In IPCam mode the service is stopped only for nodes with a UID; the DVR branch
				// below stops it without that check.
				if(mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite().getUid() != null) {
					IPCamApplication.getInstance().mOrewebP2P.stopService(mIPCamPool.getIPCam(s32SelectedIPCamSN).getSite());
				}
				
				// Each request has its own try block, so a failure is only logged and does not
				// skip the other request or the removal.
				try {
					String response = mConnection.getTextFromURL(getPushSetApi_pushset);
					LogUtil.d("getPushSetApi" + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String response2 = mConnection.getTextFromURL(getPushSetApi_aws);
					LogUtil.d("getAWSPushDeviceSetApi" + response2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				removeResult = mIPCamPool.removeIPCam(s32SelectedIPCamSN);
			} else {
				// NEW  FW using HTTP GET
				String getPushSetApi_pushset = mIPCamPool.getDvr(s32SelectedIPCamSN).getSite().getPushSetApi(false);
				// NEW  FW using AWS
				String getPushSetApi_aws = mIPCamPool.getDvr(s32SelectedIPCamSN).getSite().getAWSPushDeviceSetApi(false,
						mIPCamPool.getDvr(s32SelectedIPCamSN).getSite().getMac());
				
				IPCamApplication.getInstance().mOrewebP2P.stopService(mIPCamPool.getDvr(s32SelectedIPCamSN).getSite());
		
				try {
					String response = mConnection.getTextFromURL(getPushSetApi_pushset);
					LogUtil.d("getPushSetApi" + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String response2 = mConnection.getTextFromURL(getPushSetApi_aws);
					LogUtil.d("getAWSPushDeviceSetApi" + response2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				removeResult = mIPCamPool.removeDvr(s32SelectedIPCamSN);
			}

			// Show 100%
			publishProgress(100);
			return null;
		}// doInBackground()

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			mDialog.setProgress(progress);
		}// onProgressUpdate()

		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			// When removal fails, the node is still at the same index, and its name is read from
			// there for the error toast.
			if (removeResult) {
				ListRefreshHandler.post(new refreshListView());
			} else {
				String errorMsg;
				if (mIPCamApplication.inIPCamMode()) {
					errorMsg = mIPCamPool.getIPCam(Integer.valueOf(s32SelectedIPCamSN)).getSite().getName();
				} else {
					errorMsg = mIPCamPool.getDvr(Integer.valueOf(s32SelectedIPCamSN)).getSite().getName();
				}
				String msg = mContext.getString(R.string.error_remove_ipcam);
				errorMsg = msg + " " + errorMsg;
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}// onPostExecute()
	}// deleteItemProcess

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// In IPCam mode the header name comes from the first pool index behind the row; in DVR
		// mode the row position is the pool index.
		String name = mIPCamApplication.inIPCamMode() ? mIPCamPool.getIPCam(myMultiMap.get(info.position).get(0)).getSite().getName() : mIPCamPool.getDvr(Integer.valueOf(info.position)).getSite().getName();
		menu.setHeaderTitle(name);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_REMOVE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
	}// onCreateContextMenu()
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Edit resolves the row through myMultiMap inside itemEdit; remove asks for confirmation
		// before any task starts.
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
			case MENU_ITEM_EDIT:{
				itemEdit(info.position);
				break;
			}	
			case MENU_ITEM_REMOVE:{
				checkItemDelete(info.position);
				break;
			}
			default: {
				Log.e(TAG, "Invalid Context Item Selected: " + item.getItemId());
			}
		}

		return false;
	}// onContextItemSelected()

	// Edit mode: up arrow with the "Done" title
	private void EditStateActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.actionbar_done);
	}

	// Normal mode: centered custom title view
	private void NormalStateActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.action_bar_title, null);
		ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		p.gravity = android.view.Gravity.CENTER;
		v.setLayoutParams(p);
		TextView actionBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		if (mIPCamApplication.inIPCamMode()) {
			actionBarTitle.setText(R.string.title_activity_ipcam);
		} else {
			actionBarTitle.setText(R.string.title_activity_dvr);
			// DVR mode also hides the quad view, search and event log buttons.
			mQuadIPCamButton.setVisibility(View.GONE);
			mSearchIPCamButton.setVisibility(View.GONE);
			mEventButton.setVisibility(View.GONE);
		}

		actionBar.setCustomView(v);
	}

	/**
	 * Runs on the UI thread through ListRefreshHandler. In IPCam mode it rebuilds myMultiMap
	 * together with the rows, keeping the position mapping in step with what the adapter shows.
	 */
	private class refreshListView implements Runnable {
		@Override
		public void run() {
			if (mIPCamApplication.inIPCamMode()) {
				ArrayList<IPCamController> showList = updateShowList();
				if(mIPCamAdapter!=null) {
					mIPCamAdapter.refreshList(showList, mEditState);
				}
			} else {
				ArrayList<DvrController> nodes = new ArrayList<DvrController>(mIPCamPool.getDvrList());
				if(mDvrAdapter!=null)
					mDvrAdapter.refreshList(nodes, mEditState);
			}

		}
	}//refreshListView()
	
	private class ListIPCamHandler extends IPCamHandler {
		public ListIPCamHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// The three refresh messages all redraw the list; other codes are logged. Every
			// message is also passed to the superclass.
			switch (msg.what) {
			// Load/reload results from IPCamService
			case MSG_ICPAM_DATA_REFRESH:
			case MSG_DVR_DATA_REFRESH:
			case MSG_IPCAM_IMAGE_REFRESH: {
				ListRefreshHandler.post(new refreshListView());
			}
				break;

			default:
				Log.e(TAG, "Error Message: " + Integer.toString(msg.what));
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * The thread marks the loading state, redraws, reconnects devices off the UI thread, redraws
	 * again and then clears the guard flag. A call while a reload is running only logs an error.
	 */
	private synchronized void synReload() {
		Thread reloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				mIPCamApplication.setRoadingState();
				ListRefreshHandler.post(new refreshListView());
				mIPCamApplication.reconnectDevice();
				ListRefreshHandler.post(new refreshListView());
				isReloadThreadExist = false;
			}
		});
		reloadThread.setName("ReloadListThread");
		// The flag is checked and set inside this synchronized method, so two calls on the
		// activity cannot both start a thread.
		if (isReloadThreadExist == false) {
			isReloadThreadExist = true;
			reloadThread.start();
		} else
			Log.e(TAG, "ReloadListThread already exist!!!");

	}
}// End of Activity
