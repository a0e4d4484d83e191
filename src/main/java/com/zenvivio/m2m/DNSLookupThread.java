package com.zenvivio.m2m;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one host name on its own thread, so the caller can bound the wait with join().
 */
public class DNSLookupThread extends Thread {

    private final String host;
    private volatile List<String> ips = null;

    public DNSLookupThread(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            List<String> found = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                found.add(address.getHostAddress());
            }
            if (found.size() > 0)
                ips = found;
        } catch (Exception e) {
            ips = null;
        }
    }

    /**
     * The addresses found, or null while unresolved.
     */
    public List<String> getIPs() {
        return ips;
    }
}
