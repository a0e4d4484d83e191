/*
 * Chooses the rendezvous host and an address for it by region: worldwide, CN, or a custom domain
 * set through setRDZDomain. setupDonameAddress resolves the current region's host on a lookup
 * thread and keeps the address list. getIP then returns a random entry from that list, or null
 * when none has been resolved, so setupDonameAddress must run first. Region, the custom domain and
 * the last lookup result are static; the address lists belong to the single instance.
 */
package com.zenvivio.liborbwebiot;

import com.zenvivio.Log.LogObject;
import com.zenvivio.m2m.DNSLookupThread;

import java.util.List;

public class ZenvivioM2MSDK {

    private static ZenvivioM2MSDK instance = null;
    public static final int RDZ_TYPE_WW = 0;
    public static final int RDZ_TYPE_CN = 1;
    public static final int RDZ_TYPE_CUST = 2;
    /**
     * Static so setRegion and setRDZDomain take effect before or after the instance exists;
     * releaseSDK resets it to worldwide.
     */
    private static int region = RDZ_TYPE_WW;
    public static String RDZ_PATH_CUST;

    private String defaultIP = null;
    private String cnIP = null;
    private String customIP = null;

    private String[] defaultIPs = null;
    private String[] cnIPs = null;
    private String[] customIPs = null;
    /**
     * Last successful lookup, reused when a later lookup of the same host returns nothing.
     */
    private static String[] cachedIPs = null;
    private static String cachedHost = null;

    private String pickRandom(String[] pool){
        if(pool == null || pool.length == 0)
            return null;
        // Math.random() lies in [0, 1), so the index stays in 0..length-1; length 3 and 0.7 give
        // index 2.
        return pool[(int)(Math.random() * pool.length)];
    }

    private String[] resolveHost(String host){
        long stT = System.currentTimeMillis();
        DNSLookupThread dns = new DNSLookupThread(host);
        dns.start();

        try{
            // The first lookup of a host waits up to 30 s. Once a result for it is cached, it waits only 300 ms.
            boolean hasCache = cachedIPs != null && host != null && host.equals(cachedHost);
            dns.join(hasCache ? 300 : 30000);
        }catch(InterruptedException ex){
        }

        LogObject.L("query " + host + " used time " + (System.currentTimeMillis() - stT) + "ms.");

        // A null answer, such as after the wait runs out, falls back to the cache only when the
        // host matches the cached one.
        List<String> answer = dns.getIPs();
        if(answer != null){
            String[] ret = new String[answer.size()];
            for(int i=0; i<answer.size(); ++i){
                ret[i] = answer.get(i);
                LogObject.L("-> " + answer.get(i));
            }
            cachedHost = host;
            return cachedIPs = ret;
        }else
            return (host != null && host.equals(cachedHost)) ? cachedIPs : null;
    }

    private ZenvivioM2MSDK(){
        // All lists are still null in a fresh instance, so these picks give null.
        if(region == RDZ_TYPE_CUST){
            customIP = pickRandom(customIPs);
        }else if(region == RDZ_TYPE_CN){
            cnIP = pickRandom(cnIPs);
        }else{
            defaultIP = pickRandom(defaultIPs);
        }
    }

    public static ZenvivioM2MSDK getInstance() {
        if(instance == null){
            instance = new ZenvivioM2MSDK();
        }
        return instance;
    }

    public void changeIP(){

    }

    public String getHost(){
        if(region == RDZ_TYPE_CUST){
            return RDZ_PATH_CUST;
        }else if(region == RDZ_TYPE_CN){
            return "rdz.nexlink.cn.example";
        }else{
            return "rdz.nexlink.example";
        }
    }

    public String getIP(){
        String ip;
        if(region == RDZ_TYPE_CUST){
            // Picks again on every call, so consecutive calls can return different addresses.
            customIP = pickRandom(customIPs);
            ip = customIP;
        }else if(region == RDZ_TYPE_CN){
            cnIP = pickRandom(cnIPs);
            ip = cnIP;
        }else{
            defaultIP = pickRandom(defaultIPs);
            ip = defaultIP;
        }
        return ip;
    }

    /**
     * Clears the picks and resets the region, but keeps the resolved lists and the custom domain.
     */
    public void releaseSDK(){
        defaultIP = null;
        cnIP = null;
        customIP = null;
        region = RDZ_TYPE_WW;
    }

    public static void setRDZDomain(String domain){
        region = RDZ_TYPE_CUST;
        // A different domain clears the resolved custom list so the next setupDonameAddress looks
        // it up again; the same domain keeps it.
        if(instance != null && (RDZ_PATH_CUST == null || !RDZ_PATH_CUST.equals(domain)))
            instance.customIPs = null;
        RDZ_PATH_CUST = domain;
    }

    public static void setRegion(int region){
        ZenvivioM2MSDK.region = region;
    }

    public void setupDonameAddress(){
        if(region == RDZ_TYPE_CUST){
            // Resolves only when the list is null or empty, so repeat calls skip the lookup.
            if(customIPs == null || customIPs.length == 0){
                customIPs = resolveHost(RDZ_PATH_CUST);
            }
        }else if(region == RDZ_TYPE_CN){
            if(cnIPs == null || cnIPs.length == 0){
                cnIPs = resolveHost("rdz.nexlink.cn.example");
            }
        }else{
            if(defaultIPs == null || defaultIPs.length == 0){
                defaultIPs = resolveHost("rdz.nexlink.example");
            }
        }
    }
}
