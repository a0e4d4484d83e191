/*
 * Keeps the in-memory lists of IP camera and DVR controllers and pairs each change with a call to
 * IPCamDatabase. Both lists are static, so every instance shares them. The Context constructor
 * hands them to the database, and later calls find entries either by list position (sno) or by the
 * site id the database assigned. Add, update and remove change a list only after the database call
 * reports success, while removeAll clears memory alone. The sort methods rebuild a list into a new
 * object, so a reference taken earlier from getIPCamList or getDvrList keeps the old order.
 */
package com.sysavia.tracercam;

import android.content.Context;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.DatabaseManager.IPCamDatabase;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;

import java.util.ArrayList;

public class IPCamPool {

	private static final String TAG = "IPCamPool";
	private Context mContext;
	private IPCamDatabase mIPCamDatabase;
	/**
	 * Sort modes accepted by sortIPCam and sortDvr. They are private, so callers pass the raw
	 * values 0, 1 or 2; any other value keeps the current order.
	 */
	private static final int MODE_SORT_BY_IP = 0,
			MODE_SORT_BY_NAME = 1,
			MODE_SORT_BY_STATUS = 2;	
	/**
	 * Static, so it is shared by every IPCamPool, including the application's pool that
	 * IPCamService uses. A position in this list is the sno that getIPCam, updateIPCam and
	 * removeIPCam expect.
	 */
	private static ArrayList<IPCamController> mIPCamPoolList = new ArrayList<IPCamController>();
	private static ArrayList<DvrController> mDvrPoolList = new ArrayList<DvrController>();
	
	/**
	 * Leaves the database unset, so an instance built this way can only read, sort or clear the
	 * shared lists.
	 */
	public IPCamPool(){
		
	}
	public IPCamPool(Context context){
		mContext = context;		
		// Passes the shared lists themselves, so the database can fill and change them directly,
		// and initiateIPCamPool runs only after they are handed over.
		mIPCamDatabase = new IPCamDatabase(mContext, mIPCamPoolList, mDvrPoolList);
		mIPCamDatabase.initiateIPCamPool();
		
	}
	
	/**
	 * Clears only the history table through the database; the in-memory lists stay as they are.
	 */
	public void RomoveAllDateBase(){
		mIPCamDatabase.cleanHistoryTable();		
	}
	
	/**
	 * Returns the live list, not a copy. A later sortIPCam replaces the field, and this reference
	 * then keeps the old order.
	 */
	public ArrayList<IPCamController> getIPCamList(){
		return mIPCamPoolList;
	}
	
	/**
	 * Names come out in list order, so index i matches getIPCam(i); an empty pool gives an empty
	 * array.
	 */
	public String[] getAllIpcamName(){
		String[] name = new String[mIPCamPoolList.size()];
		 for(int i = 0; i < mIPCamPoolList.size(); i++){
			 name[i] = mIPCamPoolList.get(i).getSite().getName();
		 }
		return name;
	}
	
	public ArrayList<DvrController> getDvrList(){
		return mDvrPoolList;
	}

	/**
	 * sno is a list position, not a site id. An out-of-range value throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public IPCamController getIPCam(Integer sno){
		return mIPCamPoolList.get(sno);
	}

	/**
	 * Linear scan with equals, because id is a boxed Integer. Returns the first camera whose site
	 * id matches, or null.
	 */
	public IPCamController getIPCamById(Integer id){
		if (id == null) {
			return null;
		}
		for (int i = 0; i < mIPCamPoolList.size(); i++) {
			IPCamController ipcam = mIPCamPoolList.get(i);
			if (id.equals(ipcam.getSite().getId())) {
				return ipcam;
			}
		}
		return null;
	}
	
	/**
	 * Cameras are searched before DVRs, so if both have the same address the camera is returned.
	 * Each camera comparison is logged.
	 */
	public NodeController getNodeByIp(String ip){
		if (ip == null) {
			return null;
		}
		for (int i = 0; i < mIPCamPoolList.size(); i++) {
			IPCamController ipcam = mIPCamPoolList.get(i);
			LogUtil.e("Current: " + ipcam.getSite().getIp() + " IP " + ip);
			if (ipcam.getSite().getIp().equals(ip)) {
				return ipcam;
			}
		}
		for (int i = 0; i < mDvrPoolList.size(); i++) {
			DvrController dvr = mDvrPoolList.get(i);
			if (dvr.getSite().getIp().equals(ip)) {
				return dvr;
			}
		}		
		return null;
	}
	

	/**
	 * Gives the list position for a site id, which is the value getIPCam and updateIPCam expect.
	 * Returns -1 when id is null or not found.
	 */
	public int getIPCamSnById(Integer id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < mIPCamPoolList.size(); i++) {
			IPCamController ipcam = mIPCamPoolList.get(i);
			if (id.equals(ipcam.getSite().getId())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * A negative position gives null instead of an exception, so a -1 from getDvrSnById can be
	 * passed straight in. A position that is too large still throws.
	 */
	public DvrController getDvr(Integer sno){
		if (sno >= 0) {
			return mDvrPoolList.get(sno);
		}else {
			return null;
		}
	}
	
	public DvrController getDvrById(Integer id){
		if (id == null) {
			return null;
		}
		for (int i = 0; i < mDvrPoolList.size(); i++) {
			DvrController dvr = mDvrPoolList.get(i);
			if (id.equals(dvr.getSite().getId())) {
				return dvr;
			}
		}
		return null;
	}
	
	public int getDvrSnById(Integer id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < mDvrPoolList.size(); i++) {
			DvrController dvr = mDvrPoolList.get(i);
			if (id.equals(dvr.getSite().getId())) {				
				return i;
			}
		}
		return -1;
	}

		
	public Integer getIpcamSize(){
		return mIPCamPoolList.size();
	}
	
	public Integer getDvrSize(){
		return mDvrPoolList.size();
	}
	
	/**
	 * The database returns the new row id, or -1 on failure. Only a successful insert stamps that
	 * id on the site and appends a controller, so the list and the table stay in step.
	 */
	public Boolean addIPCam(NodeSite site){
		Boolean isSuccess = false;
		Integer newId = mIPCamDatabase.addIPCam(site);
		if(newId != -1){
			site.setId(newId);
			isSuccess = mIPCamPoolList.add(new IPCamController(site));
		}
		return isSuccess;
	}
	

	/**
	 * Stored through the same addIPCam database call as cameras. The controller goes into the DVR
	 * list only when an id comes back.
	 */
	public Boolean addDvr(NodeSite site){
		Boolean isSuccess = false;
		Integer newId = mIPCamDatabase.addIPCam(site);
		if(newId != -1){
			site.setId(newId);
			isSuccess = mDvrPoolList.add(new DvrController(site));
		}
		return isSuccess;
	}
	
	/**
	 * Keeps the existing row id: it is read from the current entry and written onto the new site.
	 * The entry's site is swapped only after the database accepts the update.
	 */
	public Boolean updateIPCam(Integer sno, NodeSite ipcam){
		Boolean isSuccess = false;
		Integer id = mIPCamPoolList.get(sno).getSite().getId();
		if(mIPCamDatabase.updateIPCam(id, ipcam)){			
			ipcam.setId(id);
			mIPCamPoolList.get(sno).setSite(ipcam);		
			isSuccess = true;			
		}
		return isSuccess;
	}
	
	/**
	 * Same steps as updateIPCam, applied to the DVR list at position sno.
	 */
	public Boolean updateDvr(Integer sno, NodeSite dvr){
		Boolean isSuccess = false;
		Integer id = mDvrPoolList.get(sno).getSite().getId();
		if(mIPCamDatabase.updateIPCam(id, dvr)){			
			dvr.setId(id);
			mDvrPoolList.get(sno).setSite(dvr);		
			isSuccess = true;			
		}
		return isSuccess;
	}
	
	/**
	 * Logs every camera, then deletes the row. Because && short-circuits, the list entry is
	 * dropped only when the database removal succeeds.
	 */
	public Boolean removeIPCam(Integer sno){
		for (NodeController ipcam : mIPCamPoolList) {
			LogUtil.i(TAG, "Name: " + ipcam.getSite().getName());
			LogUtil.i(TAG, "Id: " + ipcam.getSite().getId());
			LogUtil.i(TAG, "IP: " + ipcam.getSite().getIp());
			
		}
		Integer id = mIPCamPoolList.get(sno).getSite().getId();
		// intValue() selects ArrayList.remove(int index). Passing the Integer itself would call
		// remove(Object), which looks for an equal element instead.
		if(mIPCamDatabase.removeIPCam(id) && mIPCamPoolList.remove(sno.intValue()) != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Empties both lists in memory and leaves the database untouched. The result is overwritten,
	 * so it reports on the DVR list alone: true when that list held any entry.
	 */
	public Boolean removeAll(){
		Boolean isSuccess = true;
		isSuccess = mIPCamPoolList.removeAll(mIPCamPoolList);
		isSuccess = mDvrPoolList.removeAll(mDvrPoolList);
		return isSuccess;
	}
	
	public Boolean removeDvr(Integer sno){	
		for (NodeController ipcam : mDvrPoolList) {
			LogUtil.i(TAG, "Name: " + ipcam.getSite().getName());
			LogUtil.i(TAG, "Id: " + ipcam.getSite().getId());
			LogUtil.i(TAG, "IP: " + ipcam.getSite().getIp());
			
		}
		Integer id = mDvrPoolList.get(sno).getSite().getId();
		if(mIPCamDatabase.removeDvr(id) && mDvrPoolList.remove(sno.intValue()) != null){
			return true;
		}else{
			return false;
		}
	}
	
	public void sortIPCam(int mode){
 		ArrayList<IPCamController> tmpIPCamList = new ArrayList<IPCamController>(mIPCamPoolList);
		
		mIPCamPoolList = new ArrayList<IPCamController>();		
		switch(mode){
		
			case MODE_SORT_BY_IP:
				int size = tmpIPCamList.size();
				for(int i = 0; i < size; i++){
					
					int maxSno = 0;
					// Each pass starts from the first remaining entry. A later entry replaces it
					// only when the current pick compares greater, so the pass keeps the smallest
					// address.
					IPCamController maxIPCamController = tmpIPCamList.get(0);
					for(int j = 1; j < tmpIPCamList.size(); j++){
						IPCamController tmpIPCamController = tmpIPCamList.get(j);						
						String maxIP = maxIPCamController.getSite().getIp();
						String tmpIP = tmpIPCamController.getSite().getIp();
						if(IPAddressCompare(maxIP, tmpIP) > 0){
							maxIPCamController = tmpIPCamController;
							maxSno = j;
						}
					}
					mIPCamPoolList.add(maxIPCamController);
					// Removing the chosen entry shrinks the copy, which is why the outer loop uses
					// the size taken before the loop.
					tmpIPCamList.remove(maxSno);
				}
				
				break;
				
			case MODE_SORT_BY_NAME:				
				int size1= tmpIPCamList.size();
				for(int i = 0; i < size1; i++){
					
					IPCamController maxIPCamController = tmpIPCamList.get(0);
					int maxSno = 0;					
					for(int j = 1; j < tmpIPCamList.size(); j++){
						IPCamController tmpIPCamController = tmpIPCamList.get(j);
						
						// String.compareTo is case-sensitive, and the strict > 0 keeps the earlier
						// of two equal names, so ties keep their existing order.
						if(maxIPCamController.getSite().getName().compareTo(tmpIPCamController.getSite().getName()) > 0){
							maxIPCamController = tmpIPCamController;
							maxSno = j;									
						}
					}
					mIPCamPoolList.add(maxIPCamController);
					tmpIPCamList.remove(maxSno);
				}
				
				break;
				
			// Three passes over the copy: online entries first, then loading ones, then those that
			// are neither. Each group keeps its existing order.
			case MODE_SORT_BY_STATUS:
				
				
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					IPCamController ipcamController = tmpIPCamList.get(i);
					
					if(ipcamController.getState().isOnline()){
						mIPCamPoolList.add(ipcamController);
					}		
				}
				for(int i = 0; i < tmpIPCamList.size(); i++){
					IPCamController ipcamController = tmpIPCamList.get(i);

					if(ipcamController.getState().isLoading()){
						mIPCamPoolList.add(ipcamController);
					}		
				}
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					IPCamController ipcamController = tmpIPCamList.get(i);
					if( !ipcamController.getState().isOnline() &&
								!ipcamController.getState().isLoading()){
	
						mIPCamPoolList.add(ipcamController);
						
					}
				}
				break;
			default:
				// An unknown mode puts the copy back, so the order is unchanged.
				mIPCamPoolList = tmpIPCamList;
				break;
		}
	}
	
	/**
	 * Sorts like sortIPCam, but the status mode groups entries as online, loading, bad account,
	 * bad position and offline, in that order. The old list object is used here rather than a
	 * copy, so the IP and name modes empty it as they move entries to the new list.
	 */
	public void sortDvr(int mode){
		ArrayList<DvrController> tmpIPCamList = mDvrPoolList;
		
		mDvrPoolList = new ArrayList<DvrController>();		
		switch(mode){
		
			case MODE_SORT_BY_IP:
				int size = tmpIPCamList.size();
				for(int i = 0; i < size; i++){
					
					int maxSno = 0;
					DvrController maxIPCamController = tmpIPCamList.get(0);
					for(int j = 1; j < tmpIPCamList.size(); j++){
						DvrController tmpIPCamController = tmpIPCamList.get(j);						
						String maxIP = maxIPCamController.getSite().getIp();
						String tmpIP = tmpIPCamController.getSite().getIp();
						if(IPAddressCompare(maxIP, tmpIP) > 0){
							maxIPCamController = tmpIPCamController;
							maxSno = j;
						}
					}
					mDvrPoolList.add(maxIPCamController);
					tmpIPCamList.remove(maxSno);
				}
				
				break;
				
			case MODE_SORT_BY_NAME:				
				int size1= tmpIPCamList.size();
				for(int i = 0; i < size1; i++){
					
					DvrController maxIPCamController = tmpIPCamList.get(0);
					int maxSno = 0;					
					for(int j = 1; j < tmpIPCamList.size(); j++){
						DvrController tmpIPCamController = tmpIPCamList.get(j);
						
						if(maxIPCamController.getSite().getName().compareTo(tmpIPCamController.getSite().getName()) > 0){
							maxIPCamController = tmpIPCamController;
							maxSno = j;									
						}
					}
					mDvrPoolList.add(maxIPCamController);
					tmpIPCamList.remove(maxSno);
				}
				
				break;
				
			case MODE_SORT_BY_STATUS:
				
				
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					DvrController ipcamController = tmpIPCamList.get(i);
					
					if(ipcamController.getState().isOnline()){
						mDvrPoolList.add(ipcamController);
					}		
				}
				for(int i = 0; i < tmpIPCamList.size(); i++){
					DvrController ipcamController = tmpIPCamList.get(i);

					if(ipcamController.getState().isLoading()){						
						mDvrPoolList.add(ipcamController);					
					}		
				}
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					DvrController ipcamController = tmpIPCamList.get(i);

					if(ipcamController.getState().isBadAccount()){						
						mDvrPoolList.add(ipcamController);
					}		
				}
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					DvrController ipcamController = tmpIPCamList.get(i);

					if(ipcamController.getState().isBadPosition()){						
						mDvrPoolList.add(ipcamController);					
					}		
				}
				
				for(int i = 0; i < tmpIPCamList.size(); i++){
					DvrController ipcamController = tmpIPCamList.get(i);
					if(ipcamController.getState().isOffline()){
						mDvrPoolList.add(ipcamController);
					}
				}
								
				break;
			default:
				mDvrPoolList = tmpIPCamList;
				break;
		}
	}
	
	/**
	 * IP cameras are searched first and match the MAC ignoring case; DVRs need an exact match.
	 */
	public NodeController getNodeByMac(String mac) {
		if (mac == null) {
			return null;
		}
		for (int i = 0; i < mIPCamPoolList.size(); i++) {
			IPCamController ipcam = mIPCamPoolList.get(i);

			if (ipcam.getSite().getMac().equalsIgnoreCase(mac)) {
				return ipcam;
			}
		}
		for (int i = 0; i < mDvrPoolList.size(); i++) {
			DvrController dvr = mDvrPoolList.get(i);
			if (dvr.getSite().getMac().equals(mac)) {
				return dvr;
			}
		}
    	return null;
    }
	
	/**
	 * A null MAC and no match both give 0, the same value as a match at the first position.
	 */
	public int getIndexIPCamByMac(String mac) {
		if (mac == null) {
			return 0;
		}
		for (int i = 0; i < mIPCamPoolList.size(); i++) {
			IPCamController ipcam = mIPCamPoolList.get(i);
			
			if (ipcam.getSite().getMac().equalsIgnoreCase(mac)) {
				return i;
			}
		}
    	return 0;
    }
	
	/**
	 * Compares two dotted addresses field by field, numerically where possible.
	 * @return The difference of the first unequal field; if all shared fields match,
	 *         -1 when ip1 has fewer fields, otherwise 1
	 */
	private int IPAddressCompare(String ip1, String ip2){

		String[] field1,field2;
		field1 = ip1.split("\\.");
		field2 = ip2.split("\\.");
		int result = 0;
		int tmp;
		// The shorter field count bounds the loop, and tmp holds the result if all shared fields
		// agree. Equal counts fall to the else branch, so identical addresses give 1. In the
		// sorts, this makes the later of two equal addresses be picked first.
		if(field1.length <  field2.length){
			tmp = -1;
			result = field1.length;
		}else{
			tmp = 1;
			result = field2.length;
		}
		
		for(int i = 0; i < result; i++){
			
			try{
				int i1 = Integer.valueOf(field1[i]);
				int i2 = Integer.valueOf(field2[i]);
				if( i1 != i2){
					
					return i1 - i2;
				}
				
			}catch(NumberFormatException e){
				// A field that is not a number, such as the empty field from two dots in a row, is
				// compared as text, so "a" against "b" gives a negative result.
				if(field1[i].compareTo(field2[i]) != 0){
					return field1[i].compareTo(field2[i]);
				}
			}
		}
		 return tmp;
	}
}
