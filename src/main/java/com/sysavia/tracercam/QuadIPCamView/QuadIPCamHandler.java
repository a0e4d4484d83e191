/*
 * Drives one page of camera tiles: INITIATE_INFORMATION binds each tile to an IP camera or a
 * recorder channel and hides tiles past the total. INITIATE_THREAD starts updates, either as
 * per-tile polling threads in IP camera mode or as a HuntStreamManager stream that draws frames
 * for the page's channels. A tile click turns the tile index into an absolute index (page times
 * tiles per page, plus tile) and opens the single view, the node editor or a delete prompt. For
 * recorder channel editing, save downloads the device config to NVR.cfg and then posts
 * playLocalFile, which reads that file for the clicked channel; both rely on camClicked, NVR_cfgCH
 * and NVR_cfgFile being set in that order.
 */
package com.sysavia.tracercam.QuadIPCamView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditViewTab;
import com.sysavia.tracercam.ListNodeEditView.NVR_Camera_EditView;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class QuadIPCamHandler extends IPCamHandler 
{
	/**
	 * Codes that have no case in handleMessage are only passed on to super.handleMessage.
	 */
	public static final int UPDATE_PAGE_INFO = 0x201;
	public static final int DESTROY_THREAD   = 0x303;
	public static final int INITIATE_THREAD  = 0x301;
	public static final int REFRESH_THREAD   = 0x302;
	public static final int INITIATE_INFORMATION   = 0x304; 
	public static final int PREVIOUS_PAGE	 = 0x401;
	public static final int NEXT_PAGE		 = 0x402;
	public static final int SET_VIEW_SELECTED= 0x501;
	
	public static final int MSG_GO_LISTVIEW       = 0x701;
	public static final int MSG_GO_MATRIXVIEW     = 0x703;
	public static final int MSG_GO_SINGLEVIEW     = 0x704;
	public static final int MSG_GO_NODEEDITVIEW   = 0x705;
	public static final int MSG_NODEDELETE        = 0x706;
	public static final int MSG_EDIT_SINGLEVIEW   = 0x707;
	
	private static final String TAG = "QuadIPCamHandler";
	
	/**
	 * Static, so every handler instance shares it and calls to startStreamVideo cannot overlap
	 * while they configure the stream manager.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	private Context mContext;
	/**
	 * Zero-based page; the first slot on a page is mCurrentPage times the tile count, so page 2
	 * with 4 tiles starts at index 8.
	 */
	private Integer mCurrentPage;
	
	private LinearLayout[] mQuadView = null;
	private NodeThumbView[] mIPCamView= null;
	private TextView[] mIPCamText= null;

	private DvrController mDvr;
	private QuadNodeUpdateThread mThread;
	/**
	 * Tiles per page, read from the application or the recorder in showInformation; tile names are
	 * only written when it is 4.
	 */
	private int mSplitMode = 4;
	/**
	 * Tile position that was clicked on the current page.
	 */
	private int viewClicked;
	/**
	 * Zero-based camera or channel index of the click; playLocalFile and parserHybridStatus read
	 * it later, after save has run.
	 */
	private int camClicked;
	private IPCamController mIPCam;
	/**
	 * Copied once at construction; when it is 1 in IP camera mode, camera indices are offset by
	 * the selected camera.
	 */
	private int videoServer;
	
	/**
	 * Per-tile frame counters, zeroed in startStreamVideo and handed to the stream manager;
	 * mChannelCounter grows by one for each frame drawn.
	 */
	private int[] mChannelCounter;
	private int[] mPreChannelCounter;
	private int[] mDataNoChangeCounter;
	/**
	 * Camera count in IP camera mode, or the recorder's video channel count otherwise; tiles at or
	 * past it are hidden.
	 */
	private Integer mTotalView;
    /**
     * Written by save only after the whole download succeeds.
     */
    private File NVR_cfgFile;
    /**
     * Two-digit, one-based channel number, set in the save constructor and used to build the CAMxx
     * property keys.
     */
    private String NVR_cfgCH;
	private Bitmap imageBitmap;
	/**
	 * Latest frame per tile, filled by the stream callback.
	 */
	private Bitmap[] imageBitmapArr;
	HuntStreamManager manager;

	/**
	 * The three view arrays are indexed together by tile position, and the counters are sized from
	 * ipCamView. When nothing is selected (-1), the first camera or recorder becomes selected.
	 * mDvr is assigned only in recorder mode, and every recorder branch below depends on it.
	 */
	public QuadIPCamHandler(Context context,
							LinearLayout[] quadView, 
							NodeThumbView[] ipCamView,
							TextView[] ipCamText,
							int currentPage) 
	{	
		super(context);
		mContext = context;
		mQuadView  = quadView;
		mIPCamView = ipCamView;
		mIPCamText = ipCamText;
		mCurrentPage = currentPage;
		
		videoServer = QuadIPCamView.DeviceIsVideoServer;	
		mChannelCounter = new int[mIPCamView.length];
		mPreChannelCounter = new int[mIPCamView.length];
		mDataNoChangeCounter = new int[mIPCamView.length];		
		
		if(mIPCamApplication.inIPCamMode())
	    {
	    	if(mIPCamApplication.getIPCamSelected() == -1)
	    		mIPCamApplication.setIPCamSelected(0);
	
	    	mTotalView = mIPCamPool.getIpcamSize();
	    }
	    else
	    {
	    	int currentNVR = mIPCamApplication.getDvrSelected();
	    	
	    	if(currentNVR == -1) 

	    	{
	    		mIPCamApplication.setDvrSelected(0);
	    		currentNVR = 0;
	    	}
	    	mDvr = mIPCamApplication.getIPCamPool().getDvr(currentNVR);
	
	    	mTotalView = mDvr.getState().getVideoNumber();
	    }	
	}

	@Override
	public void handleMessage(Message msg) 
	{		
		Log.e("handleMessage", "meg: " + msg.what);
		switch (msg.what) 
        {        
        case INITIATE_INFORMATION:
        	showInformation();
            break;
            
        // In recorder mode the stream manager is first switched to this page's channels; with 4
        // tiles on page 2 that is channels 8 to 11.
        case INITIATE_THREAD:        
			if(mIPCamApplication.inIPCamMode())
			{
				startViewUpdateThreads();
			}
			else 
			{
				manager = HuntStreamManager.getInstance();
				manager.switchChannel(mIPCamView.length * mCurrentPage, mIPCamView.length);
				startStreamVideo();
			}

			break;
	            
        case REFRESH_THREAD:
        	refreshViewUpdateThreads();
            break;
            
        // Recorder mode stops the stream manager obtained from getInstance rather than a thread
        // owned by this handler.
        case DESTROY_THREAD:
        	if(mIPCamApplication.inIPCamMode())
        	{
        		stopViewUpdateThreads();
        	}
			else 
			{
				manager = HuntStreamManager.getInstance();
				manager.stop();
			}

            break;
        case SET_VIEW_SELECTED:
			mIPCamApplication.setIPCamSelected(msg.arg1);            
            break;

        case MSG_ICPAM_DATA_REFRESH:
			refreshViewUpdateThreadsForIPCam(mIPCamPool.getIPCamSnById(msg.arg1));
            break;
            
        // arg1 is the tile. With 4 tiles per page, page 1 and tile 2 give camera 6, or camera 9
        // for a video server whose selected camera is 3. An offline camera or recorder only shows
        // a toast.
        case MSG_GO_SINGLEVIEW:
            viewClicked = msg.arg1;
          
            if(mIPCamApplication.inIPCamMode())
            {
                
                if(videoServer == 1 && mIPCamApplication.inIPCamMode())
                    
                	// a video server's channels start at the selected IPCam
                	camClicked  = mCurrentPage * mIPCamApplication.getIpcamSplitMode() + viewClicked +
                	mIPCamApplication.getIPCamSelected();                
                else
                	camClicked  = mCurrentPage * mIPCamApplication.getIpcamSplitMode() + viewClicked;
                
        		IPCamController ipCam = mIPCamPool.getIPCam(camClicked);
        		
        		if (ipCam.getState().isOnline())
        		{
        			mIPCamApplication.setIPCamSelected(camClicked);
                    Intent it = new Intent(mContext, SingleIPCamView.class);
                    mContext.startActivity(it);
        		}
        		else 
        		{
        			Toast.makeText(mContext, "IPCam " + ipCam.getSite().getName() + " Not Online", Toast.LENGTH_LONG).show();
        		}
        	}
        	else 
        	{
        		// The recorder path selects the channel and sets the ready-to-start-video flag
        		// before opening SingleIPCamView.
        		if(mDvr.getState().isOnline())
        		{
	        		camClicked  = mCurrentPage * mDvr.getDvrSplitMode() + viewClicked;	        	
	        		mIPCamApplication.setChannelSelected(camClicked);
	        		
	        		mIPCamApplication.setReadyStartVideo(true);
					Intent it = new Intent(mContext, SingleIPCamView.class);
					mContext.startActivity(it);
        		}
        		else 
        		{
        			Toast.makeText(mContext, "Dvr " + mDvr.getSite().getName() + " Not Online", Toast.LENGTH_LONG).show();
        		}
        	}
            break;

        // Editing and deleting use the IP camera split mode with no video server offset.
        case MSG_GO_NODEEDITVIEW:
            viewClicked = msg.arg1;
            camClicked  = mCurrentPage * mIPCamApplication.getIpcamSplitMode() + viewClicked;
            mIPCamApplication.setIPCamSelected(camClicked);
            Intent it = new Intent(mContext, ListNodeEditViewTab.class);
            mContext.startActivity(it);
            break;
        
        case MSG_NODEDELETE:
            viewClicked = msg.arg1;
            camClicked  = mCurrentPage * mIPCamApplication.getIpcamSplitMode() + viewClicked;
            checkItemDelete(camClicked);
            break;
        // Only recorder mode acts here; save receives the one-based channel, so channel index 0
        // becomes 1 and the key prefix CAM01.
        case MSG_EDIT_SINGLEVIEW:
    		
    		if(!mIPCamApplication.inIPCamMode()){//dvr
			    viewClicked = msg.arg1;
	            camClicked  = mCurrentPage * mDvr.getDvrSplitMode() + viewClicked;//use which page index then position with cam
	            save s = new save(camClicked+1);
	            s.start();
    		}

        	break;
      
        }
		super.handleMessage(msg);
	}
	
    /**
     * Returns the bit of the decimal status for camClicked as "1" or "0". For status "5" the
     * binary is "101": channel 0 reads position 2 and gives "1", and channel 1 reads position 1
     * and gives "0". Non-numeric input, or a channel above the highest set bit, gives "0".
     */
    private String parserHybridStatus(String stautus){
    	// the status is a bit mask; the clicked channel's bit is counted from the right
    	String str;
    	try {
    		str = Integer.toBinaryString(Integer.valueOf(stautus));
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    		return "0";
    	}
    	int pos = str.length()-camClicked-1;
    	if (pos < 0 || pos >= str.length())
    		return "0";
    	str = String.valueOf(str.charAt(pos));
    	return str;
    }
    
    /**
      * 按下按鈕後確定要顯示的視窗數後開始顯示影像
	  */
	private void showInformation()
	{
		// In the video server path, tiles show consecutive cameras from the selected id plus the
		// page offset, so id 2 with 4 tiles on page 1 shows cameras 6 to 9. Tiles whose position
		// is at or beyond the selected camera's video count are then cleared and hidden.
		if(videoServer == 1 && mIPCamApplication.inIPCamMode())
		{
	        int id = mIPCamApplication.getIPCamSelected();
	        mIPCam = mIPCamApplication.getIPCamPool().getIPCam(id);
	        mSplitMode = mIPCamApplication.getIpcamSplitMode();
	        int startSN = id + (mSplitMode * mCurrentPage);
	        
	        for (int i = 0, j = startSN; (i < mSplitMode) && (j < id + (mSplitMode * (mCurrentPage + 1))); i++, j++)
	        {   	
	    		if (mSplitMode == 4) 
	    		{
					mIPCamText[i].setText(mIPCamPool.getIPCam(j).getSite().getName());					
	    		}

	    		mIPCamView[i].setId(j+QuadIPCamView.ID_QUAD_VIEW);
				mIPCamView[i].setIpcam(mIPCamPool.getIPCam(j));
	    		mIPCamView[i].start();
	        }
	        
	        for(Integer k = 0; k < mIPCamApplication.getIpcamSplitMode(); k++)
	        {      	
	        	if(k >= mIPCam.getState().getVideoNumber())
	        	{
	        		mIPCamView[k].setId(-1);
	        		mIPCamView[k].reset();
	        		mQuadView[k].setVisibility(View.INVISIBLE);
	        	}	      	
	        }	        
		}
		else 
		{
			// Otherwise each tile is handled by showInformation(int) using this mode's split
			// count.
			if(mIPCamApplication.inIPCamMode())
				mSplitMode = mIPCamApplication.getIpcamSplitMode();
			else 
				mSplitMode = mDvr.getDvrSplitMode();
			
			for(Integer i = 0; i < mSplitMode; i++) 
			{
				showInformation(i);
			}
		}
	}
    
    /**
	 * 根據視窗位置顯示該視窗的影像
	 * @param index
	 */
    private void showInformation(int index)
    { 
        // Added to the zero-based channel to form its one-based label.
        Integer videoIswork = 1;
        Integer videoServerotherSN = 0;
        // mTotalView is re-read below on every call, so a tile disappears once its camera has been
        // removed.
        Integer sn = mCurrentPage * mSplitMode + index+ videoServerotherSN;
        if(mIPCamApplication.inIPCamMode())
        	mTotalView = mIPCamPool.getIpcamSize();
        else 
        	mTotalView = mDvr.getState().getVideoNumber();
        
        if (sn >= 0 && sn < mTotalView)
        {
        	mQuadView[index].setVisibility(View.VISIBLE);
        	
        	int mode = mSplitMode;
            
            if(mIPCamApplication.inIPCamMode())
            {  
				if (mSplitMode == 4) 
				{
					mIPCamText[index].setText(mIPCamPool.getIPCam(sn).getSite().getName());
				}
				mIPCamView[index].setId(sn+QuadIPCamView.ID_QUAD_VIEW);
				mIPCamView[index].setIpcam(mIPCamPool.getIPCam(sn));
				mIPCamView[index].start();
            }
            else 
            {
            	// Labels are padded to two digits: slot 4 shows CH05 and slot 10 shows CH11. Only
            	// QT devices show this number; other devices show the channel name alone.
            	int temp = sn + videoIswork;
            	String CH;             	
            	if(temp <= 9)
            		CH = "0"+temp;
            	else
            		CH = Integer.toString(temp);

        		if (mSplitMode == 4) 
        		{
        			if(mDvr.getState().getDeviceType()==Parameters.DeviceType.QT)
        			mIPCamText[index].setText(mDvr.getSite().getName()+" - CH"+CH+ " : "+mDvr.getSite().getChannelName(sn));
        			else
                    mIPCamText[index].setText(mDvr.getSite().getName()+" - "+mDvr.getSite().getChannelName(sn));
				}
        		
            	mIPCamView[index].setId(sn+QuadIPCamView.ID_QUAD_VIEW);
				mIPCamView[index].setDvr(mDvr, sn);
            	mIPCamView[index].start();
            }
        }
		// 超出範圍的視窗不顯示
        else
        {
            // Tiles past the total get id -1, are reset and hidden, so a short last page leaves
            // blank tiles.
            mIPCamView[index].setId(-1);
            mIPCamView[index].reset();
            mQuadView[index].setVisibility(View.INVISIBLE);
        }      
        
	}

    /* The following methods are for using StopableThread */
	private void startViewUpdateThreads()
	{	
		// Each call creates a new poller and overwrites mThread; refreshViewUpdateThreads stops
		// the previous one before calling this.
		mThread = new QuadNodeUpdateThread();

		mThread.setName("QuadNodeUpdateThread#516");
        mThread.start();		
	}
	
	private void stopViewUpdateThreads()
	{
		if(mThread != null)
		{
			mThread.stopThread();
			mThread = null;
		}
	}
	
	private void refreshViewUpdateThreads()
	{
		stopViewUpdateThreads();	
		startViewUpdateThreads();
	}
	
	/**
	 * Converts a camera index to its tile on this page: on page 1 with 4 tiles, camera 5 maps to
	 * tile 1. Cameras on other pages are ignored.
	 */
	private void refreshViewUpdateThreadsForIPCam(int sn)
	{
		int start = (mCurrentPage * mIPCamApplication.getIpcamSplitMode());
		int index = sn - start;
		
		if(index >= 0 && index < mIPCamApplication.getIpcamSplitMode())
		{	
			refreshViewUpdateThreads(index);
		}
	}
	
	private void refreshViewUpdateThreads(int index)
	{
	}
	
	/**
	 * Confirms before deleting; only the positive button calls itemDelete, and the negative one
	 * just closes the dialog.
	 */
	private void checkItemDelete(final int sn)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String camName = mIPCamPool.getIPCam(sn).getSite().getName();
		builder.setMessage(mContext.getString(R.string.check_delete_dialog) + " " + camName);
		
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemDelete(sn);
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.create().show();
	}
	
	public void itemDelete(final int sn)
	{
		// The push-settings URL is fetched on its own thread before removal, whatever the removal
		// result, and only the response is logged.
		final String url = mIPCamPool.getIPCam(sn).getSite().getPushSetApi(false);
		new Thread(new Runnable(){
			public void run() {
				LogUtil.d("getPushSetApi" + UrlUtil.getString(url));
			}	
		}).start();
		
		// On success the poller restarts and the view pager rebuilds, which requires mContext to
		// be a QuadIPCamView.
		if( mIPCamPool.removeIPCam(sn) )
		{
			refreshViewUpdateThreads();
			((QuadIPCamView)mContext).refreshViewPager();
		}
		else
		{
			String cameraName = mIPCamPool.getIPCam(sn).getSite().getName();
			String text = mContext.getString(R.string.error_remove_ipcam) + " " + cameraName;
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 關於緒區塊執行畫面
	 */
	private class QuadNodeUpdateThread extends StopableThread
	{	
		/**
		 * Whether polling continues for each tile. It turns false once update() returns false or
		 * the view is null, and that tile is then skipped until a new poller starts.
		 */
		private boolean[] valid;
		private int splitMode;
		
		public QuadNodeUpdateThread()
		{
			super();
			
			// Captured once, so a later split mode change needs a new poller.
			splitMode = mIPCamApplication.inIPCamMode() 
					  ? mIPCamApplication.getIpcamSplitMode() 
					  : mDvr.getDvrSplitMode();
					  
			valid = new boolean[splitMode];
		}
		
	
		@Override
		public void run()
		{
			// Every in-range tile gets its own polling thread, while out-of-range tiles are marked
			// invalid and never polled. Control then passes to StopableThread.run.
			int vd = mCurrentPage * splitMode;
			for(Integer i = 0; i < splitMode; i++)
			{
				int position;
				position = i + vd;
				
				if(position >= 0 && position < mTotalView)
				{
					valid[i] = true;
					quadviewPlayer(i);
				}
				else
				{
					valid[i] = false;
				}
			}
			super.run();
		}
		
		
		private void quadviewPlayer(final int i)
        { 
			// Each tile thread wakes every 100 ms and keeps looping while the inherited
			// threadRunning flag is true, even after its tile turns invalid. An interrupted sleep
			// is logged and the loop goes on.
			Thread thread_1 = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					while(threadRunning)
					{
						try 
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}   

						if(valid[i] == true)
						{
							if(mIPCamView[i] != null)
							{
								valid[i] = mIPCamView[i].update();
							}
							else
							{
								valid[i] = false;
							}
						}
											
					}//while
				}
			});  
			thread_1.setName("quadviewPlayer#623");
			thread_1.start();					
		}
	}
	
	public void startStreamVideo()
	{
		lock.lock();
		try
		{
			imageBitmapArr = new Bitmap[mDvr.getDvrSplitMode()];
			LogUtil.e("QuadIpcam LiveView H.264");	
			manager = HuntStreamManager.getInstance();
	    	manager.setGetImageTime(-1);
			// The manager gets this recorder's channels, starting at the page's first slot, one
			// per tile.
			manager.setNode(mDvr, mIPCamView.length * mCurrentPage, mIPCamView.length);
			LogUtil.e("manager.setNode cur = " + mCurrentPage);
			manager.setPlaybackStatus(false);
			
			final int pageStartNum = mIPCamView.length*mCurrentPage;
			final int pageEndNum = mIPCamView.length*(mCurrentPage+1);
			
			// The counters are reset before being handed to the manager, which receives these same
			// arrays, so each start counts from zero.
			for (int i=0;i<mIPCamView.length;i++) {
				mChannelCounter[i] = 0;
				mPreChannelCounter[i] = 0;
				mDataNoChangeCounter[i] = 0;
			}
			
			manager.recieveFrameMonitorParameters(mChannelCounter, mPreChannelCounter, mDataNoChangeCounter, mIPCamView);
					
			manager.setListener(new HuntVideoStreamCallback()
			{	
				@Override
				public void onHuntVideoImage(final int channel, long time, final Bitmap bm) 
				{
					// only channels on the current page are drawn
					if(channel >= pageStartNum && channel < pageEndNum){					
						 // Channel modulo the tile count gives the tile: with 4 tiles on page 2,
						 // channel 9 goes to tile 1.
						 mChannelCounter[channel%mIPCamView.length]++;
								
						 imageBitmap = bm;
						 imageBitmapArr[channel%mIPCamView.length] = imageBitmap;	
						 mIPCamView[channel%mIPCamView.length].update(imageBitmapArr[channel%mIPCamView.length]);
					}
				}
				
				@Override 
				public void showMessage(String msg) {
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				}
				@Override
				public void setChannel(int channel) 
				{
				}
		 
			});   

			manager.start();
		}
		finally
		{
			lock.unlock();
		}
		
	}
	
	/**
	 * True when channel appears in ch; an empty array gives false.
	 */
	private boolean arraySearch(int[] ch,int channel){
		for(int i:ch){
			if(i==channel)
				return true;
		}
		return false;
	}
	  /**
	   * Posted to this handler by save, so it runs on the handler's thread after NVR.cfg is
	   * written. Keys use NVR_cfgCH, so channel 3 reads CAM03_IPADDR, CAM03_PORT, CAM03_USER and
	   * CAM03_PASSWORD. If loading fails, the properties are empty and every extra except the name
	   * is null.
	   */
	  private Runnable playLocalFile = new Runnable() {
		   // set again on each run
		   boolean is_HYBRID_CHANNEL_ANALOG = false;
		   String hybridChannelStatus;

		   @Override
		   public void  run() {
		   if(NVR_cfgFile!=null){
			   
			   Properties p = new Properties();
			   
			   FileInputStream fis = null;
			   try {
				   fis = new FileInputStream(NVR_cfgFile.getAbsolutePath());
				   p.load(fis);
			   } catch (FileNotFoundException e) {
				   e.printStackTrace();
			   } catch (IOException e) {
				   e.printStackTrace();
			   } finally {
				   if (fis != null) {
					   try {
						   fis.close();
					   } catch (IOException e) {
						   e.printStackTrace();
					   }
				   }
			   }
				   String Camera_Name = mDvr.getSite().getChannelName(camClicked);
				   String HYBRID_STATUS = p.getProperty("HYBRID_STATUS");
				   String Camera_IP = p.getProperty("CAM"+NVR_cfgCH+"_IPADDR");
				   String Camera_Port = p.getProperty("CAM"+NVR_cfgCH+"_PORT");
				   String Camera_Account = p.getProperty("CAM"+NVR_cfgCH+"_USER");
				   String Camera_Password = p.getProperty("CAM"+NVR_cfgCH+"_PASSWORD");
				   
				mIPCamApplication.setIPCamSelected(camClicked);
				
				Intent it = new Intent(mContext, NVR_Camera_EditView.class);																																
				it.putExtra("Camera_CH", camClicked);
				it.putExtra("Camera_Name", Camera_Name);		
				it.putExtra("Camera_IP", Camera_IP);
				it.putExtra("Camera_Port", Camera_Port);
				it.putExtra("Camera_Account", Camera_Account);
				it.putExtra("Camera_Password", Camera_Password);
				/***************************
				* Hybrid Status 參數置換
				* 若 HYBRID_STATUS 不為空，則判斷對應的 channel 是否為 類比設定
				* 若為類比設定，則跳出提示框，不 startActivity
				***************************/
				if(HYBRID_STATUS != null){
					is_HYBRID_CHANNEL_ANALOG = true;
					hybridChannelStatus = parserHybridStatus(HYBRID_STATUS);
				} else {
					is_HYBRID_CHANNEL_ANALOG = false;
					hybridChannelStatus = null;
				}
				
				// The flag is true only right after parserHybridStatus sets the status, and that
				// method never returns null, so equals always has a string here.
				if(is_HYBRID_CHANNEL_ANALOG && hybridChannelStatus.equals("1")){
					mIPCamApplication.createDialog(mContext, "", "unable edit that the analog cam!");
				} else {
					   mContext.startActivity(it);					
				}
		   }
	   }
	 };
	 
	 /* 下載裝置的 camera cfg 檔存到本地端，再開啟 camera 編輯畫面 */
	 public class save extends Thread {
		private InputStream inputStream;
		private String mUrl;
		 /**
		  * ch is one-based, and values below 10 get a leading zero, so 3 becomes "03" and 12 stays
		  * "12". The shared NVR_cfgCH is set here, before the thread starts.
		  */
		 public save(int ch){
			    System.out.println("save file");
			    if(ch<10){
					   NVR_cfgCH = String.valueOf(ch);
					   NVR_cfgCH = "0" + NVR_cfgCH ; 
				   }
				   else{
					   NVR_cfgCH = String.valueOf(ch);
				   }
			    
		    }
		 
		 /**
		  * Tries the NVR config URL, then the DVR one, and gives up if neither yields a stream.
		  */
		 public void run(){
				mUrl = mDvr.getSite().getNVR_Camera_CFG_Info();				
					inputStream = UrlUtil.getInputStream(mUrl);
					if(inputStream==null){
						mUrl = mDvr.getSite().getDVR_Camera_CFG_Info();
						inputStream = UrlUtil.getInputStream(mUrl);
						if(inputStream!=null){
						}
						else{
							return;
						}
					}
				File sdcard = mContext.getExternalFilesDir(null);
				// With no external files directory, the stream is closed and nothing is posted.
				if(sdcard==null){
					try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
					return;
				}
				String NameForLibs = mContext.getResources().getString(R.string.app_name);
				String FilePath= sdcard.getPath()+"/"+NameForLibs;
				File file = new File(FilePath);
				if(file.exists()==false)
					file.mkdirs();
				// The file name is always the same, so each download overwrites the previous
				// config.
				File File = new File(FilePath, "NVR.cfg");
				
				byte[] buffer = new byte[512];
				int len = 0;
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(File);
					// Copied in 512-byte chunks. NVR_cfgFile is set and playLocalFile posted only
					// after the full write, so any exception leaves nothing posted.
					while((len=inputStream.read(buffer))>0){
						fos.write(buffer,0,len);
					}
					fos.close();
					NVR_cfgFile = File;
					System.out.println("save sussces");
					post(playLocalFile);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			 
			super.run();
		}
		 
	 }
}
