/*
 * Stand-in for the cloud-storage upload's response status, written for this project.
 * Here it carries the HTTP status of the stub server's upload route, or -1 when no usable
 * answer came (network failure, or a body that is not JSON).
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    /** the request failed before an answer was read, or the answer was unreadable */
    public static final int NETWORK_ERROR = -1;

    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isOK() {
        return statusCode == 200;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + "}";
    }
}
