package com.zenvivio.libcmdservice;

public interface ReqResultListener {
    /**
     * @param succeed false when the request failed
     * @param result  the reply text, or the command id of a failed request
     */
    void onReqComplete(boolean succeed, String result);
}
