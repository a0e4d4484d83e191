/*
 * Activity that lists the DVRs in the application's shared IPCamPool and lets the user open, add,
 * search for, edit, delete and sort them. refreshListView() rebuilds the adapter from the pool
 * whenever the pool or the edit state changes. The rows' edit and delete buttons show only in edit
 * mode, which the edit menu item turns on and the home or back key turns off. Tapping a row opens
 * a single or quad view for an online DVR, or asks IPCamService to load an offline one. Listeners
 * are removed before another screen opens and reinstalled in onResume(); the refresh handler is
 * registered only between onResume() and onPause().
 */
package com.sysavia.tracercam.ListDvrView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.QuadDvrView.QuadDvrView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleDvrView.SingleDvrView;
import com.sysavia.tracercam.UIComponent.ProgressDialog;
import com.sysavia.tracercam.component.FlashBackground;
import com.sysavia.tracercam.iProSecuMainMenu;

import java.util.ArrayList;

public class ListDvrView extends AppCompatActivity {
	private static final String TAG = "ListDvrView";	
	private Context mContext;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	/**
	 * Registered in onResume() and deregistered in onPause(), so refresh messages only reach the
	 * list while it is in the foreground.
	 */
	private ListDvrHandler mListDvrHandler;
	
	private LinearLayout mSortDvrButton, mAddDvrButton, mSearchDvrButton, mEventButton;
	private ListView mListDvrView;
	/**
	 * Drives the visibility of the row buttons in refreshListView(). It is set by the edit menu
	 * item and cleared by the home or back key.
	 */
	private boolean mEditState = false;	
	
	/**
	 * Ids for context-menu entries. onContextItemSelected() handles EDIT and REMOVE.
	 */
	public static final int MENU_ITEM_INSERT = Menu.FIRST;
	public static final int MENU_ITEM_REMOVE = Menu.FIRST + 1;
	public static final int MENU_ITEM_EDIT   = Menu.FIRST + 2;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_dvr);        

        getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
        );
        
        mListDvrView = (ListView) findViewById(R.id.dvr_list_view);
        
        mSortDvrButton = (LinearLayout) findViewById(R.id.list_dvr_sort_dvr_button);
        mAddDvrButton = (LinearLayout) findViewById(R.id.list_dvr_add_dvr_button);
        mSearchDvrButton = (LinearLayout) findViewById(R.id.list_dvr_search_dvr_button);
        mEventButton = (LinearLayout) findViewById(R.id.list_dvr_event_log_button);

        mIPCamApplication = (IPCamApplication) getApplication();
        mContext = this;
        mListDvrHandler = new ListDvrHandler(this);
        
        // The pool is shared through the application, so edits made on other screens show up here
        // at the next refresh.
        mIPCamPool = mIPCamApplication.getIPCamPool();
    }
    
    protected void onResume() {
		super.onResume();
		// The pool may have changed while another screen was open, so the list is rebuilt first.
		// activateButtons() then restores the listeners that deactivateButtons() cleared before
		// that screen opened.
		refreshListView();
		
		activateButtons();
		
		mListDvrHandler.register();
	}
	
	protected void onPause() {
		mListDvrHandler.deregister();
		super.onPause();
	}
    
    private View.OnTouchListener FlashBackground = new FlashBackground(); 
	
    ////////////////////////
    // ADD MENU
    ////////////////////////
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	MenuInflater menuInflater = new MenuInflater(this.getApplication());
    	menuInflater.inflate(R.menu.menu_list_ipcam, menu);
    	
    	return true;
    }
	
    ////////////////////////////
    // ADD SELECT MENU BEHAVIOR
    ////////////////////////////
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_sort:
    		ShowSortDialog();
    	    return true;
    	case R.id.menu_edit:
    		// Entering edit mode relabels the title as DONE and drops DISPLAY_SHOW_HOME. The up
    		// arrow then acts as "done", which the android.R.id.home case turns back into normal
    		// mode.
    		if (!mEditState) {
    			mEditState = true;
    			refreshListView();
    			
    			ActionBar actionBar = getSupportActionBar();
    			actionBar.setTitle("DONE");
    			actionBar.setDisplayOptions(
    					ActionBar.DISPLAY_HOME_AS_UP 
    					| ActionBar.DISPLAY_SHOW_TITLE
    			);
    		}
    		return true;
    	// In edit mode, home only leaves edit mode and restores the normal title and options.
    	// Outside edit mode, it leaves the screen.
    	case android.R.id.home:
    		if (mEditState) {
    			mEditState = false;
    			refreshListView();
    			
    			ActionBar actionBar = getSupportActionBar();
    			actionBar.setTitle(R.string.title_activity_dvr);
    			actionBar.setDisplayOptions(
    					ActionBar.DISPLAY_SHOW_HOME
    					| ActionBar.DISPLAY_HOME_AS_UP
    					| ActionBar.DISPLAY_SHOW_TITLE
    			);
    		} else {
    			iProSecuMainMenu.goBack(this);
    		}
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    ///////////////////////////
    // ADD BACK BUTTON BEHAVIOR
    ///////////////////////////
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	// Back mirrors the home button: it first leaves edit mode, and only a second press goes
    	// back.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mEditState) {
    			mEditState = false;
    			refreshListView();
    			
    			ActionBar actionBar = getSupportActionBar();
    			actionBar.setTitle(R.string.title_activity_dvr);
    			actionBar.setDisplayOptions(
    					ActionBar.DISPLAY_SHOW_HOME
    					| ActionBar.DISPLAY_HOME_AS_UP
    					| ActionBar.DISPLAY_SHOW_TITLE
    			);
    		} else {
    	    	iProSecuMainMenu.goBack(this);
    		}    		
    	}
    	// Keys other than back go to the default handling. Back is handled the same way as the
    	// home button.
    	if (keyCode != KeyEvent.KEYCODE_BACK)
    		return super.onKeyDown(keyCode, msg);
    	// Back is always consumed here, so the activity's default back handling never runs.
    	return true;
    }    
    
    ///////////////////////////
    // DISPLAY SORT LIST DIALOG
    ///////////////////////////
    private void ShowSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// -1 leaves no mode preselected. The tapped index is passed straight to sortDvr() through
		// SortDvrAsync.
		builder.setSingleChoiceItems(R.array.sorting_modes, -1,
		     new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
					// The dialog is closed before the sort starts, so only the progress dialog
					// stays on screen.
					dialog.cancel();
					new SortDvrAsync().execute(which);
				}
			 }
		);
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			}
		);
		
		AlertDialog alert = builder.create();		
		alert.show();		
	}
    
    ////////////////////////
    // REFRESH DVR LIST VIEW
    ////////////////////////
	private void refreshListView() {
		ArrayList<String> rows = new ArrayList<String>();
		// Row text is the name, two spaces and a status word, for example "Office  " followed by
		// the online string. Only online and loading have their own words; bad account and bad
		// position fall through to offline.
		for (DvrController dvr : mIPCamPool.getDvrList())
			rows.add(dvr.getSite().getName() + "  " + getString(dvr.getState().isOnline() ? R.string.ipcam_status_online
					: dvr.getState().isLoading() ? R.string.ipcam_status_loading : R.string.ipcam_status_offline));
		// In edit mode each row shows its edit and delete buttons.
		mListDvrView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_item_ipcam, R.id.IPCamName, rows) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.findViewById(R.id.IPCamEdit).setVisibility(mEditState ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.IPCamDelete).setVisibility(mEditState ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.IPCamEdit).setOnClickListener(new View.OnClickListener() {
					public void onClick(View b) { itemEdit(position); }
				});
				v.findViewById(R.id.IPCamDelete).setOnClickListener(new View.OnClickListener() {
					public void onClick(View b) { itemDelete(position); }
				});
				return v;
			}
		});
	}	
	
	////////////////////////
	// INPUT FOR LIST VIEWS
	////////////////////////
	private android.view.View.OnClickListener SortDvr = new android.view.View.OnClickListener() {
		// Clears and then reinstalls all listeners at once, so a tap leaves everything as it was.
		// Sorting is reached through the menu_sort option.
		public void onClick(View v) {
			deactivateButtons();
			activateButtons();
		}
	};
	
	private android.view.View.OnClickListener AddDvr = new android.view.View.OnClickListener() {		
		public void onClick(View v) {			
			// Listeners stay cleared until onResume(), so repeated taps cannot launch the edit
			// screen twice.
			deactivateButtons();
			
			// Selection -1 with EditMode 0 opens the edit screen for a new DVR rather than an
			// existing one.
			mIPCamApplication.setDvrSelected(-1);
			Intent intent = new Intent(mContext, ListNodeEditTabLayout.class);
			intent.putExtra("EditMode", 0);
			mContext.startActivity(intent);
		}
	};
	
	private android.view.View.OnClickListener SearchDvr = new android.view.View.OnClickListener() {
		public void onClick(View v) {			
			deactivateButtons();
			
			Intent intent = new Intent(ListDvrView.this, HuntAutoDiscovery.class);
			intent.putExtra("IPCAM_OR_DVR", false);
			ListDvrView.this.startActivity(intent);
		}
	};
	
	private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {
		@Override 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row position is used directly as the pool index, which holds because
			// refreshListView() builds rows in pool order.
			DvrController dvr = mIPCamPool.getDvr(position);
			 
			if(dvr.getState().isOnline()){
				mIPCamApplication.setDvrSelected(position);
				mIPCamApplication.setChannelSelected(0);	// Default channel is the first one
				// A DVR with exactly one video opens SingleDvrView; any other count, for example
				// 4, opens QuadDvrView.
				if(dvr.getState().getVideoNumber()==1) {
					mIPCamApplication.enterFwIsOld();
					Intent intent = new Intent(mContext, SingleDvrView.class);
            		mContext.startActivity(intent);
				}
            	else {
            		mIPCamApplication.enterFwIsOld();
            		Intent intent = new Intent(mContext, QuadDvrView.class);
            		mContext.startActivity(intent);
            	}
			} else if(dvr.getState().isLoading()){
				String name = dvr.getSite().getName();
				String message = mContext.getString(R.string.is_still_loading);				
				Toast.makeText(mContext, name + " " + message, Toast.LENGTH_SHORT).show();
			} else if (dvr.getState().isBadAccount()){
                String name = dvr.getSite().getName();
                String message = mContext.getString(R.string.has_bad_account);
                Toast.makeText(mContext, name + " " + message, Toast.LENGTH_SHORT).show();
			} else {
				// Any remaining state (offline or bad position) is marked loading before the
				// service is asked to reload it by site id. The refresh then shows the row as
				// loading straight away.
				mIPCamPool.getDvr(position).getState().setLoading();
				
				Intent intent = new Intent(mContext, IPCamService.class);
				intent.putExtra("Command", IPCamService.COMMAND_LOAD_DVR_PARAMETER);
				intent.putExtra("DvrId", mIPCamPool.getDvr(Integer.valueOf(position)).getSite().getId());
				mContext.startService(intent);
				
				refreshListView();
			}
		}
	};
	
	private void activateButtons() {
		mListDvrView.setOnItemClickListener(GoSingleDvr);
		// The activity itself builds the long-press menu through onCreateContextMenu().
		mListDvrView.setOnCreateContextMenuListener(this);

		// mSortDvrButton press entry
		mSortDvrButton.setOnClickListener(SortDvr);
		
		// mAddDvrButton press entry
		mAddDvrButton.setOnClickListener(AddDvr);
		
		// mSearchDvrButton press entry
		mSearchDvrButton.setOnClickListener(SearchDvr);
		
		// mEventButton press entry
		mEventButton.setOnClickListener(null);
	}

	private void deactivateButtons() {
		mListDvrView.setOnItemClickListener(null);
		mListDvrView.setOnCreateContextMenuListener(null);
		
		// mSortDvrButton bottom press entry
		mSortDvrButton.setOnClickListener(null);
		
		// mAddDvrButton press entry
		mAddDvrButton.setOnClickListener(null);
		
		// mSearchDvrButton press entry
		mSearchDvrButton.setOnClickListener(null);
		
		// mEventButton press entry
		mEventButton.setOnClickListener(null);
	}
	
	////////////////////
	// LIST VIEW ACTION 
	////////////////////
	public void itemEdit(int position) {
		mIPCamApplication.setDvrSelected(position);
		Intent intent = new Intent(mContext, ListNodeEditTabLayout.class);
		if(mIPCamPool.getDvr(position).getSite().getUid()==null) {				
			intent.putExtra("EditMode", 1);
		} else {
			intent.putExtra("EditMode", 2);
		}
		intent.putExtra("IsFromEdit", true);
		intent.putExtra("selectEditPosition", position);
		mContext.startActivity(intent);
	}
	
	public void itemDelete(int position) {
		// removeDvr() reports success as a boolean. On failure, the entry is still there, so its
		// name can be read for the toast.
		if (mIPCamPool.removeDvr(position)) {
			refreshListView();
		} else {
			String name = mIPCamPool.getDvr(position).getSite().getName();
			String message = mContext.getString(R.string.error_remove_dvr);
			
			Toast.makeText(mContext, message + " " + name, Toast.LENGTH_SHORT).show();
		}
	}
	
	//////////////////////////////
    // IMPLEMENT LISTVIEW OPTIONS
    //////////////////////////////
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	// info.position is the row that was long-pressed, which matches the pool index as in
    	// GoSingleDvr.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	menu.setHeaderTitle(mIPCamPool.getDvr(Integer.valueOf(info.position)).getSite().getName());
    	menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
    	menu.add(0, MENU_ITEM_REMOVE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
    }
    
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
			
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int position = info.position;

    	// These cases repeat itemEdit() and itemDelete(). The method returns false whether or not
    	// an item was handled.
    	switch(item.getItemId()) {
		case MENU_ITEM_EDIT:
			mIPCamApplication.setDvrSelected(position);
			Intent intent = new Intent(mContext, ListNodeEditTabLayout.class);
			if(mIPCamPool.getDvr(position).getSite().getUid()==null) {				
				intent.putExtra("EditMode", 1);
			} else {
				intent.putExtra("EditMode", 2);
			}
			intent.putExtra("IsFromEdit", true);
			intent.putExtra("selectEditPosition", position);
			mContext.startActivity(intent);
			break;
		case MENU_ITEM_REMOVE:
			if (mIPCamPool.removeDvr(position)) {
				refreshListView();
			} else {
				String name = mIPCamPool.getDvr(position).getSite().getName();
				String message = mContext.getString(R.string.error_remove_dvr);
				
				Toast.makeText(mContext, message + " " + name, Toast.LENGTH_SHORT).show();
			}
			break;
		}
    	
    	return false;
    }
    
    /**
     * Sorts the pool off the UI thread while a progress dialog blocks the screen. The list is
     * rebuilt once the sort ends.
     */
    private class SortDvrAsync extends AsyncTask<Integer, Void, Void> {

		ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = mContext.getString(R.string.sorting_dvr);
			mProgressDialog = ProgressDialog.show(mContext, null, message, true, false);
		}

		@Override
		protected Void doInBackground(Integer... which) {
			// which[0] is the index chosen in the sort dialog.
			mIPCamPool.sortDvr(which[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is rebuilt before the progress dialog closes, so the sorted order is the
			// first thing shown.
			refreshListView();
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
    }
    
    private class ListDvrHandler extends IPCamHandler{

		public ListDvrHandler(Context context) {
			super(context);
		}

		public void handleMessage(Message msg) {	
			// MSG_ICPAM_DATA_REFRESH and MSG_DVR_DATA_REFRESH trigger a list refresh. Every message,
			// including these, still goes to IPCamHandler.
			if(msg.what == MSG_ICPAM_DATA_REFRESH || msg.what == MSG_DVR_DATA_REFRESH){
				// Only the two data-refresh messages rebuild the list. Every message, including
				// these, is then passed on to IPCamHandler.
				refreshListView();
			}
			super.handleMessage(msg);
		}
    }
}
