/*
 * Listens for incoming RongIM messages, looks up each sender's profile through the user API and
 * upserts the sender's name and avatar into the local database. It uses the same
 * insert-or-update-avatar pattern as the member list.
 */
package com.dradetra.app.Listener;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Bean.RongCloudUserBean;
import com.dradetra.app.Model.MemberIntroModel;
import com.dradetra.app.Utils.DBHelper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LesReceiveMessageListener implements RongIMClient.OnReceiveMessageListener{
    @Override
    public boolean onReceived(Message message, int left) {

        // One asynchronous lookup per received message, keyed by the sender's id.
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<MemberIntroModel> call = client.userintro(message.getSenderUserId());
        call.enqueue(new Callback<MemberIntroModel>() {
            @Override
            public void onResponse(Response<MemberIntroModel> response) {
                if (response.isSuccess()) {
                    MemberIntroModel model = response.body();

                    try {
                        DbManager db = x.getDb(DBHelper.getDaoConfig());
                        // An existing row gets only its avatar replaced. Otherwise a new row
                        // stores id, name and avatar, and database errors are swallowed.
                        RongCloudUserBean rongCloudUserBean = db.selector(RongCloudUserBean.class).where("userId", "=", model.getUserid()).findFirst();
                        if(rongCloudUserBean != null){
                            rongCloudUserBean.setUserProfile(model.getAvatar());
                            db.update(rongCloudUserBean, "userProfile");
                        }else{
                            RongCloudUserBean newUser = new RongCloudUserBean();
                            newUser.setUserId(model.getUserid());
                            newUser.setUserName(model.getUsername());
                            newUser.setUserProfile(model.getAvatar());
                            db.save(newUser);
                        }
                    }catch(DbException xe){
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });

        // Returned at once, before the lookup finishes, so the result never depends on the profile
        // request.
        return false;
    }
}
