/*
 * Stand-in for the cloud-storage upload's completion callback, written for this project.
 * Here UploadManager calls it on the main thread when an upload has ended.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** response is the server's JSON answer ({"key": ...}) when info.isOK(), else null */
    void complete(String key, ResponseInfo info, JSONObject response);
}
