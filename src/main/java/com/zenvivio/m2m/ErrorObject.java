package com.zenvivio.m2m;

/**
 * Result of a connect attempt: the error code (0 success) and an optional message.
 */
public class ErrorObject {
    public int error_code = 0;
    public String errorMessage = null;

    public ErrorObject getErrorObject(int code, String msg) {
        this.error_code = code;
        this.errorMessage = msg;
        return this;
    }
}
