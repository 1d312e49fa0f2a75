/*
 * Declares the member endpoints under member.php for Retrofit. Single-user actions take the target
 * userid as a path segment and return Call<Void>. The five list methods pair a PagerParameter body
 * with the userid in the path and return pages of MemberModel.
 */
package com.dradetra.app.API;

import com.dradetra.app.API.Paramter.PagerParameter;
import com.dradetra.app.API.Paramter.SearchMemberParameter;
import com.dradetra.app.Model.MemberDetailModel;
import com.dradetra.app.Model.MemberModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MemberClient {

    @POST("member.php/nearbymembers")
    Call<List<MemberModel>> nearbymembers(@Body SearchMemberParameter parameter);

    @GET("member.php/memberdetail/{userid}")
    Call<MemberDetailModel> memberDetail(@Path("userid")String userid);

    /**
     * These state-changing calls are GETs with no body. follow and blackuser each have a separate
     * undo call rather than acting as a toggle.
     */
    @GET("member.php/zan/{userid}")
    Call<Void> zan(@Path("userid")String userid);

    @GET("member.php/follow/{userid}")
    Call<Void> follow(@Path("userid")String userid);

    @GET("member.php/unfollow/{userid}")
    Call<Void> unfollow(@Path("userid")String userid);

    @GET("member.php/blackuser/{userid}")
    Call<Void> blackuser(@Path("userid")String userid);

    @GET("member.php/removeblackuser/{userid}")
    Call<Void> removeblackuser(@Path("userid")String userid);

    /**
     * The pager goes in the body and the userid in the path, so the same PagerParameter can be
     * reused to page through another user's list.
     */
    @POST("member.php/visitor/{userid}")
    Call<List<MemberModel>> visitor(@Body PagerParameter parameter,@Path("userid")String userid);

    @POST("member.php/getzans/{userid}")
    Call<List<MemberModel>> getzans(@Body PagerParameter parameter,@Path("userid")String userid);

    @POST("member.php/getfollowing/{userid}")
    Call<List<MemberModel>> getfollowing(@Body PagerParameter parameter,@Path("userid")String userid);

    @POST("member.php/getfollower/{userid}")
    Call<List<MemberModel>> getfollower(@Body PagerParameter parameter,@Path("userid")String userid);

    @POST("member.php/getblock/{userid}")
    Call<List<MemberModel>> getblock(@Body PagerParameter parameter,@Path("userid")String userid);
}
