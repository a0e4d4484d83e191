/*
 * Runs MJ playback for one IPCamController: playMJ once, then updateMJ in a loop while the running
 * flag holds. setRunning(true) must come before start(), or the loop ends right after playMJ. Any
 * exception clears the flag and ends the thread.
 */
package com.sysavia.tracercam.QuadIPCamView;

import com.sysavia.tracercam.NodeManager.IPCamController;

public class QuadIPCamMJThread extends Thread {
    private int mSuccessiveNullImage;
    /**
     * Volatile, so setRunning(false) from another thread stops the loop.
     */
    private volatile Boolean threadRunning = false;
    private boolean startDisplay;
    private IPCamController mIPCamController;

    public QuadIPCamMJThread(IPCamController my_ip_camera) {
        this.mIPCamController = my_ip_camera;
    }

    public void setRunning(Boolean run) {
        threadRunning = run;
    }

    public Boolean isRunning() {
        return threadRunning;
    }

    @Override
    public void run()
    {
    	try 
    	{
    		mIPCamController.playMJ();
    		
	        while (threadRunning) 
	        {
	        	mIPCamController.updateMJ();
	        }
	        
    	}
    	catch (Exception e) 
    	{
			threadRunning = false;
			e.printStackTrace();
		}
    }
}
