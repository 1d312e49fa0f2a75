/*
 * Declares the community HTTP endpoints as a Retrofit interface, and Retrofit's create turns it
 * into an implementation whose methods return Call objects to execute or enqueue. Each method maps
 * to a path under community.php. Search methods post a Search…Parameter as the JSON body and get
 * back a list of item models, detail methods put an id into the path, and add and join methods
 * post a parameter and expect no body back. No state is kept here, and each Call is independent.
 */
package com.dradetra.app.API;

import com.dradetra.app.API.Paramter.AddDiaryCommentParameter;
import com.dradetra.app.API.Paramter.AddDiaryParameter;
import com.dradetra.app.API.Paramter.AddSupplyParameter;
import com.dradetra.app.API.Paramter.AddWeiboCommentParameter;
import com.dradetra.app.API.Paramter.AddWeiboParameter;
import com.dradetra.app.API.Paramter.JoinPartyParameter;
import com.dradetra.app.API.Paramter.SearchArticleParameter;
import com.dradetra.app.API.Paramter.SearchDiaryParameter;
import com.dradetra.app.API.Paramter.SearchPartyParameter;
import com.dradetra.app.API.Paramter.SearchSupplyParameter;
import com.dradetra.app.API.Paramter.SearchWeiboParameter;
import com.dradetra.app.Model.ArticleModel;
import com.dradetra.app.Model.DiaryCommentModel;
import com.dradetra.app.Model.DiaryItemModel;
import com.dradetra.app.Model.DiaryModel;
import com.dradetra.app.Model.PartyItemModel;
import com.dradetra.app.Model.PartyModel;
import com.dradetra.app.Model.SupplyItemModel;
import com.dradetra.app.Model.SupplyModel;
import com.dradetra.app.Model.WeiboCommentModel;
import com.dradetra.app.Model.WeiboModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CommunityClient {

    /**
     * Searching is a POST rather than a GET, so the filter object travels as a request body. The
     * reply is a list of PartyItemModel summaries, while party() fetches the full PartyModel for
     * one id.
     */
    @POST("community.php/partys")
    Call<List<PartyItemModel>> partys(@Body SearchPartyParameter parameter);

    @GET("community.php/party/{id}")
    Call<PartyModel> party(@Path("id") String id);

    /**
     * Call<Void> drops any response body, so only response.isSuccess() tells the outcome.
     */
    @POST("community.php/joinparty")
    Call<Void> joinparty(@Body JoinPartyParameter parameter);

    @POST("community.php/hots")
    Call<List<ArticleModel>> hots(@Body SearchArticleParameter parameter);

    @GET("community.php/supply/{id}")
    Call<SupplyModel> supply(@Path("id") String id);

    @POST("community.php/supplys")
    Call<List<SupplyItemModel>> supplys(@Body SearchSupplyParameter parameter);

    @POST("community.php/addSupply")
    Call<Void> addSupply(@Body AddSupplyParameter parameter);

    @POST("community.php/weibo")
    Call<List<WeiboModel>> weibo(@Body SearchWeiboParameter parameter);

    @POST("community.php/addweibo")
    Call<Void> addweibo(@Body AddWeiboParameter addWeiboParameter);

    /**
     * Takes only the weibo id, with no pager in the body, so how many comments come back is up to
     * the server.
     */
    @GET("community.php/weibocomments/{id}")
    Call<List<WeiboCommentModel>> weibocomments(@Path("id") String id);

    @POST("community.php/addweibocomment")
    Call<Void> addweibocomment(@Body AddWeiboCommentParameter addWeiboCommentParameter);

    @POST("community.php/diarys")
    Call<List<DiaryItemModel>> diarys(@Body SearchDiaryParameter searchDiaryParameter);

    @GET("community.php/diary/{id}")
    Call<DiaryModel> diary(@Path("id") String id);

    @GET("community.php/diarycomments/{id}")
    Call<List<DiaryCommentModel>> diarycomments(@Path("id") String id);

    @POST("community.php/adddiarycomment")
    Call<Void> adddiarycomment(@Body AddDiaryCommentParameter addDiaryCommentParameter);

    @POST("community.php/adddiary")
    Call<Void> adddiary(@Body AddDiaryParameter addDiaryParameter);

    /**
     * Deletion is sent as a GET with the id as a path segment. As with the other Void calls, only
     * the HTTP status shows whether it worked.
     */
    @GET("community.php/delweibo/{id}")
    Call<Void> delweibo(@Path("id") String id);
}
