/*
 * Reads recording start, stop and hard-disk values from a parsed key table; a missing key leaves
 * its field at zero, and the hard-disk value is a bitmask whose set bits are counted.
 */
package com.sysavia.tracercam.LogBrowser;

import java.util.Hashtable;

public class DvrRecordTime {
	private static final String RECORD_START_TIME 		= "record_start";
    private static final String RECORD_STOP_TIME 		= "record_end";
    private static final String RECORD_HARD_DISK		= "record_hdd";
    
    long startTime, stopTime;
    int numberOfHardDisk;
  
    public DvrRecordTime(Hashtable<String, String> table){
    	
    	if(table.get(RECORD_START_TIME) != null)
    		startTime = Integer.parseInt(table.get(RECORD_START_TIME));
		if(table.get(RECORD_STOP_TIME) != null)
			stopTime = Integer.parseInt(table.get(RECORD_STOP_TIME));
    	if(table.get(RECORD_HARD_DISK) != null){
    		int mHardDiskCount = Integer.parseInt(table.get(RECORD_HARD_DISK));
    		numberOfHardDisk = 0;
    		int check_Bit_Mask = 0x01;
    		// Tests bit 0 and shifts right until no bits remain; 11 (binary 1011) gives 3.
    		while(mHardDiskCount != 0){
    			if((check_Bit_Mask & mHardDiskCount) != 0)
    				numberOfHardDisk = numberOfHardDisk + 1;
    			mHardDiskCount = mHardDiskCount >> 1;
    		}
    	}
    }
    
    public Integer getHardDiskCount(){
    	return numberOfHardDisk;
    }
}
