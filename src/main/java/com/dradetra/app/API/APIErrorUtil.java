package com.dradetra.app.API;

import com.dradetra.app.Model.APIErrorModel;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Reads the server's error body {"message": "..."} of a failed response.
 */
public class APIErrorUtil {

    private static final String DEFAULT_MESSAGE = "抱歉，网络错误，请重试";

    /**
     * Never returns null, and the message is never empty: a body that is missing or not the
     * expected JSON gives the default message.
     */
    public static APIErrorModel parseError(Response<?> response) {
        APIErrorModel error = null;
        try {
            ResponseBody body = response == null ? null : response.errorBody();
            if (body != null) {
                error = new Gson().fromJson(body.string(), APIErrorModel.class);
            }
        } catch (Exception e) {
            error = null;
        }

        if (error == null || error.getMessage() == null || error.getMessage().trim().length() == 0) {
            error = new APIErrorModel();
            error.setMessage(DEFAULT_MESSAGE);
        }
        return error;
    }
}
