/*
 * Declares the account endpoints under user.php for Retrofit: phone checks, registration and
 * login, logout, password recovery, and reading and editing profiles. Calls typed Call<Void>
 * report their outcome only through the HTTP status.
 */
package com.dradetra.app.API;

import com.dradetra.app.API.Paramter.EditProfileParameter;
import com.dradetra.app.API.Paramter.FindPasswordParameter;
import com.dradetra.app.API.Paramter.LoginParameter;
import com.dradetra.app.API.Paramter.ProfileParameter;
import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Model.MemberIntroModel;
import com.dradetra.app.Model.UserProfileModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserClient {

    /**
     * The mobile number is placed into the URL path, so Retrofit percent-encodes it rather than
     * sending it in a body.
     */
    @GET("user.php/checkphone/{mobile}")
    Call<Void> checkphone(@Path("mobile") String mobile);

    @GET("user.php/checkphoneforpassword/{mobile}")
    Call<Void> checkphoneforpassword(@Path("mobile") String mobile);

    /**
     * register and login both return LoginModel, so the same handling can follow either call.
     */
    @POST("user.php/register_v_1_3")
    Call<LoginModel> register(@Body RegisterParameter parameter);

    @POST("user.php/login")
    Call<LoginModel> login(@Body LoginParameter parameter);

    @GET("user.php/logout")
    Call<Void> logout();

    @POST("user.php/findpassword")
    Call<Void> findpassword(@Body FindPasswordParameter parameter);

    @POST("user.php/uploadprofile")
    Call<Void> uploadprofile(@Body ProfileParameter parameter);

    @GET("user.php/userintro/{userid}")
    Call<MemberIntroModel> userintro(@Path("userid") String userid);

    @GET("user.php/userprofile_v1_3/{userid}")
    Call<UserProfileModel> userprofile(@Path("userid")String userid);

    @POST("user.php/edituserinfo_v_1_3")
    Call<Void> edituserinfo(@Body EditProfileParameter parameter);
}
