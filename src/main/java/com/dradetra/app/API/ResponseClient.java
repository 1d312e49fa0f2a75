/*
 * Declares the two response.php endpoints for Retrofit. responselist posts a
 * SearchResponseParameter and returns a list of ResponseModel, and response posts an
 * AddResponseParameter and expects no reply body.
 */
package com.dradetra.app.API;

import com.dradetra.app.API.Paramter.AddResponseParameter;
import com.dradetra.app.API.Paramter.SearchResponseParameter;
import com.dradetra.app.Model.ResponseModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ResponseClient {

    @POST("response.php/responselist")
    Call<List<ResponseModel>> responselist(@Body SearchResponseParameter parameter);

    @POST("response.php/response")
    Call<Void> response(@Body AddResponseParameter parameter);

}
