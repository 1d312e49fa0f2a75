/*
 * Declares the system.php endpoints for Retrofit: fetching two token models, registering a device,
 * and loading lookup lists by numeric id.
 */
package com.dradetra.app.API;

import com.dradetra.app.API.Paramter.DeviceParameter;
import com.dradetra.app.API.Paramter.RongCloudParameter;
import com.dradetra.app.Model.AreaModel;
import com.dradetra.app.Model.LoveParameterModel;
import com.dradetra.app.Model.QiNiuTokenModel;
import com.dradetra.app.Model.RongCloudTokenModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SystemClient {

    @GET("system.php/qiniutoken")
    Call<QiNiuTokenModel> qiniutoken();

    @POST("system.php/rongcloudtoken")
    Call<RongCloudTokenModel> rongcloudtoken(@Body RongCloudParameter parameter);

    @POST("system.php/registerdevice")
    Call<Void> registerdevice(@Body DeviceParameter parameter);

    /**
     * Retrofit converts the int ids into path text, so area(0) requests system.php/area/0. What
     * each id selects is defined by the server.
     */
    @GET("system.php/loveparamter/{id}")
    Call<List<LoveParameterModel>> loveparamter(@Path("id") int id);

    @GET("system.php/area/{areaid}")
    Call<List<AreaModel>> area(@Path("areaid") int areaid);

}
