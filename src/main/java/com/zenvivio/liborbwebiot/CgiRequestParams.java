package com.zenvivio.liborbwebiot;

/**
 * What one CgiRequestTask sends: the request type (100 custom, 1000-1005, 1100 alive), the local
 * port to send it to, and for type 1003 the file to send.
 */
public class CgiRequestParams {
    public int port;
    public int type;
    public String filePath;
    public CgiRequestTask.ReqCompleteListener listener;
}
