package com.zenvivio.liborbwebiot.request;

public interface SIDRequestListener {
    /**
     * @param request  the request URL
     * @param response the response body
     * @param httpCode the HTTP status, -1 when no response arrived
     */
    void onRequestResponse(Object request, Object response, int httpCode);
}
