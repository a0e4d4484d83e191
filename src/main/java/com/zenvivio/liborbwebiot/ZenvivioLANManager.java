/*
 * Wraps the tunnel library's LAN calls: a host side that listens under one SID at a time, and a
 * client query that maps SIDs to LAN addresses. Listening state lives only in startHostErr, where
 * 0 means a successful start, and StopHostListen calls the library only in that state.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import com.zenvivio.m2m.TunnelAPIs;

import java.util.HashMap;

public class ZenvivioLANManager {
    private static final String TAG = "ZenvivioLANManager";


    private static ZenvivioLANManager instance = null;
    private final TunnelAPIs invoker = new TunnelAPIs();
    private int startHostErr = -1;
    private String mListeningSID;

    public static ZenvivioLANManager getInstance(){
        if(instance == null){
            instance = new ZenvivioLANManager();
        }
        return instance;
    }

    public HashMap<String,String> QueryClientIP(String... sids){
        final HashMap<String,String> cipMap = new HashMap<String,String>();
        String rets = invoker.startClientLan(sids);
        if(rets != null){
            try{
                String[] cips = rets.split(";");
                for(String cip : cips){
                    if(cip != null && cip.length() > 1){
                        // Parts are semicolon-separated "key:value" pairs: "a:x;b:y" gives {a=x,
                        // b=y}. A part without exactly one colon, such as "a:x:1", is skipped.
                        String[] kv = cip.split(":");
                        if(kv != null && kv.length == 2){
                            cipMap.put(kv[0],kv[1]);
                        }
                    }
                }
            }catch(Exception ex){
                Log.v(TAG,"QueryClientIP " + ex.toString());
            }
        }
        return cipMap;
    }

    public int StartHostListen(String SID){
        // Refuses only after a successful start; a failed start leaves a nonzero code, so a retry
        // is allowed.
        if (isListening())
            return -1;

        mListeningSID = SID;
        startHostErr = invoker.startHostLan(SID);
        return startHostErr;
    }

    public int StopHostListen(){
        // When not listening, returns the stored code (-1 if never started, otherwise the start
        // error) without calling stopLan.
        if(startHostErr != 0){
            return startHostErr;
        }
        mListeningSID = null;
        startHostErr = -1;

        return invoker.stopLan();
    }

    public boolean isListening(){
        return startHostErr == 0;
    }
}
