/*
 * Lets the user edit a profile as a set of picker-backed fields and send the result to the server.
 * With a UserId extra, initView fetches the profile, and assignValue fills both the
 * EditProfileParameter request body and the text views from it; without one, a blank body is used.
 * Each field click opens a selection or text screen under a request code, and onActivityResult
 * writes the returned id or value into mParameter and the chosen label into the matching view,
 * setting mIsEdit. Done sends mParameter only after at least one such result, and the screen
 * closes when the server accepts it.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.EditProfileParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.UserProfileModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_edit_profile)
public class EditProfileActivity extends BaseActivity {

    /**
     * Label for the love sort; it is bound to the txtGroup view, whose click handler is
     * onClickGroup.
     */
    @ViewById(R.id.txtGroup)
    protected TextView txtLoveSort;
    @ViewById(R.id.txtMonoLog)
    protected TextView txtMonolog;
    @ViewById(R.id.txtHeight)
    protected TextView txtHeight;
    @ViewById(R.id.txtCity)
    protected TextView txtCity;
    @ViewById(R.id.txtProvince)
    protected TextView txtProvince;
    @ViewById(R.id.txtLunar)
    protected TextView txtLunar;
    @ViewById(R.id.txtEducation)
    protected TextView txtEducation;
    @ViewById(R.id.txtMarryStatus)
    protected TextView txtMarryStatus;
    @ViewById(R.id.txtNational)
    protected TextView txtNational;
    @ViewById(R.id.txtJobs)
    protected TextView txtJobs;
    @ViewById(R.id.txtHousing)
    protected TextView txtHousing;
    @ViewById(R.id.txtCaring)
    protected TextView txtCaring;
    @ViewById(R.id.txtSalary)
    protected TextView txtSalary;
    @ViewById(R.id.txtWeight)
    protected TextView txtWeight;
    @ViewById(R.id.txtChildrenStatus)
    protected TextView txtChildrenStatus;


    @ViewById(R.id.txtBlood)
    protected TextView txtBlood;
    @ViewById(R.id.txtFaith)
    protected TextView txtFaith;
    @ViewById(R.id.txtCompanytype)
    protected TextView txtCompanytype;
    @ViewById(R.id.txtLanguage)
    protected TextView txtLanguage;
    @ViewById(R.id.txtDrinking)
    protected TextView txtDrinking;
    @ViewById(R.id.txtSmoking)
    protected TextView txtSmoking;


    @ViewById(R.id.txtSports)
    protected TextView txtSports;
    @ViewById(R.id.txtTravel)
    protected TextView txtTravel;
    @ViewById(R.id.txtFood)
    protected TextView txtFood;
    @ViewById(R.id.txtAttention)
    protected TextView txtAttention;
    @ViewById(R.id.txtFilm)
    protected TextView txtFilm;
    @ViewById(R.id.txtInterest)
    protected TextView txtInterest;

    /**
     * Profile returned by the server; only assignValue reads it, and it runs only after a
     * successful load has set it.
     */
    private UserProfileModel mUserProfile;
    /**
     * Request body sent on Done. With a UserId it stays unset until the profile request succeeds
     * and assignValue builds it; until then the fields that read it and the pickers' results do
     * nothing. Without one it starts as an empty parameter object.
     */
    private EditProfileParameter mParameter;
    /**
     * Id taken from the UserId intent extra; when empty, no profile is fetched and the blank body
     * is edited instead.
     */
    private String mUserId;
    /**
     * Set by onActivityResult, which checks that mParameter is non-null first, so Done can never
     * send a null body while this is true.
     */
    private boolean mIsEdit;

    /**
     * Runs after the layout's views are bound, so the field views can be used here. mIsEdit starts
     * false, so Done reports no change until a picker result arrives.
     */
    @AfterViews
    protected void initView() {
        initActionBar();
        mIsEdit = false;
        mUserId = getIntent().getStringExtra("UserId");
        // There are two exclusive paths: fetch first and build the body in assignValue, or start
        // from a blank body that holds only what the user picks.
        if(!ValidUtil.isEmpty(mUserId)) {
            loadUserProfile();
        } else {
            mParameter = new EditProfileParameter();
        }
    }

    /**
     * Request code 100 is the code onActivityResult matches to store the love sort. This handler
     * needs no mParameter guard because the result handler checks it.
     */
    @Click(R.id.txtGroup)
    protected void onClickGroup() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",100);
        startActivityForResult(intent,100);

    }

    /**
     * Passes the current monolog as Content; the guard skips the click while the body is not yet
     * built. The editor's answer comes back under request code 200.
     */
    @Click(R.id.txtMonoLog)
    protected void onClickMonolog() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, EditViewActivity_.class);
        intent.putExtra("Content",mParameter.getMonolog());
        startActivityForResult(intent,200);
    }

    @Click(R.id.txtHeight)
    protected void onClickHeight() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",300);
        startActivityForResult(intent,300);
    }

    @Click(R.id.txtWeight)
    protected void onClickWeight() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",400);
        startActivityForResult(intent,400);
    }

    /**
     * Sends Type 500 with Parameter 0; the result under code 500 sets the province and clears the
     * city.
     */
    @Click(R.id.txtProvince)
    protected void onClickProvince() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",500);
        intent.putExtra("Parameter", 0);
        startActivityForResult(intent, 500);
    }

    /**
     * City lists depend on the province. With provinceid 0, either never chosen or still blank,
     * the user is told to pick a province first. For example, after picking a province with id 12,
     * the city list is requested with Parameter 12 under code 600.
     */
    @Click(R.id.txtCity)
    protected void onClickCity() {
        if (mParameter == null) return;
        if((mParameter.getProvinceid() == 0)) {
            Crouton.makeText(EditProfileActivity.this,R.string.message_select_province, Style.ALERT).show();
        } else {
            Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
            intent.putExtra("Type", 600);
            intent.putExtra("Parameter", mParameter.getProvinceid());
            startActivityForResult(intent, 600);
        }
    }

    /**
     * All single-choice fields share Type 1 and request code 1, and the Parameter code tells them
     * apart. onActivityResult reads that code back from the result and passes it to
     * assignReturnSignleValue; education sends 5, and case 5 there sets education.
     */
    @Click(R.id.txtEducation)
    protected void onClickEducation() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",5);
        startActivityForResult(intent,1);
    }

    /**
     * Code 40 maps to marry status in assignReturnSignleValue; any code sent here needs a matching
     * case there, or the pick changes nothing but mIsEdit.
     */
    @Click(R.id.txtMarryStatus)
    protected void onClickMarryStatus() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",40);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtNational)
    protected void onClickNational() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",6);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtJobs)
    protected void onClickJobs() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",7);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtHousing)
    protected void onClicHousing() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",43);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtCaring)
    protected void onClickCaring() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",20);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtSalary)
    protected void onClickSalary() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",8);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtBlood)
    protected void onClickBlood() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",3);
        startActivityForResult(intent, 1);
    }

    @Click(R.id.txtLunar)
    protected void onClickLunar() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",2);
        startActivityForResult(intent, 1);
    }

    @Click(R.id.txtFaith)
    protected void onClickFaith() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",26);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtCompanytype)
    protected void onClickCompanyType() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",17);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtChildrenStatus)
    protected void onClickChildStatus() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter",4);
        startActivityForResult(intent,1);
    }

    /**
     * Multi-choice fields share request code 2 and pass the field's current value as InitValue,
     * which is why they wait for the body. The returned Parameter selects the field in
     * assignReturnMultiValue; 25 sets language.
     */
    @Click(R.id.txtLanguage)
    protected void onClickLanguage() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",25);
        intent.putExtra("InitValue",mParameter.getLanguage());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtSmoking)
    protected void onClickSmoking() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter", 23);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtDrinking)
    protected void onClickDrinking() {
        Intent intent = new Intent(EditProfileActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type",1);
        intent.putExtra("Parameter", 24);
        startActivityForResult(intent,1);
    }

    @Click(R.id.txtFood)
    protected void onClickFood() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",36);
        intent.putExtra("InitValue",mParameter.getFood());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtTravel)
    protected void onClickTravel() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",38);
        intent.putExtra("InitValue",mParameter.getTravel());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtAttention)
    protected void onClickAttention() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",35);
        intent.putExtra("InitValue",mParameter.getAttention());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtFilm)
    protected void onClickFilm() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",45);
        intent.putExtra("InitValue",mParameter.getFilm());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtSports)
    protected void onClickSports() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",37);
        intent.putExtra("InitValue",mParameter.getSports());
        startActivityForResult(intent,2);
    }

    @Click(R.id.txtInterest)
    protected void onClickInterest() {
        if (mParameter == null) return;
        Intent intent = new Intent(EditProfileActivity.this, MultiSelectActivity_.class);
        intent.putExtra("Parameter",34);
        intent.putExtra("InitValue",mParameter.getInterest());
        startActivityForResult(intent,2);
    }

    /**
     * Without any accepted picker result, nothing is sent and the no-change alert is shown
     * instead.
     */
    @Click(R.id.txtDone)
    protected void onClickDone() {
        if(!mIsEdit) {
            Crouton.makeText(EditProfileActivity.this,R.string.message_nochange, Style.ALERT).show();
        } else {
            // The progress dialog stays up until either callback hides it.
            showProcessDialog("正在修改...");
            UserClient client = ServiceGenerator.createService(UserClient.class);
            Call<Void> call = client.edituserinfo(mParameter);
            Gson gson = new Gson();
            // Logs the whole request body as JSON at error level before the call is queued.
            Log.e("EditProfile", gson.toJson(mParameter));
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    hideProcessDialog();
                    // On success the screen closes without calling setResult.
                    if (response.isSuccess()) {
                        finish();
                    } else {
                        // A non-success response is parsed into APIErrorModel so the server's own
                        // message is shown.
                        APIErrorModel error = APIErrorUtil.parseError(response);
                        showErrorMessage(error.getMessage());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    hideProcessDialog();
                    showErrorMessage("抱歉，网络连接失败，请重试");
                }
            });
        }
    }

    /**
     * Every result except the no-selection code 999 counts as an edit, including results whose
     * Parameter matches no field, once the profile has loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 means the child screen was closed without a selection
        if (resultCode != 999 && data != null && mParameter != null) {
            // The null-data check also covers a child closed by the system back key, which returns
            // no Intent.
            mIsEdit = true;
            // The request code, not the result code, picks the branch. EditViewActivity answers
            // with result 200 under request 200, and a multi-select answers under request 2.
            if (requestCode == 200) {
                String content = data.getStringExtra("Content");
                mParameter.setMonolog(content);
                txtMonolog.setText(content);
            } else if(requestCode == 2){
                String selectText = data.getStringExtra("Text");
                String selectValue = data.getStringExtra("Value");
                int parameter = data.getIntExtra("Parameter",0);
                assignReturnMultiValue(parameter,selectValue,selectText);
            } else {
                // ItemId defaults to 0 when absent. Under code 500 this would store province 0 and
                // keep the city picker blocked.
                int itemId = data.getIntExtra("ItemId", 0);
                String itemName = data.getStringExtra("ItemName");
                AppConfig config = AppConfig.sharedInstance();
                // The love sort is also written to AppConfig and saved at once, so it persists
                // locally even if Done is never pressed or the server rejects it.
                if (requestCode == 100) {
                    mParameter.setLoveSort(itemId);
                    txtLoveSort.setText(itemName);
                    config.setLoveSort(itemId);
                    config.savePreference();
                } else if (requestCode == 300) {
                    mParameter.setHeight(itemId);
                    txtHeight.setText(itemName);
                } else if (requestCode == 400) {
                    mParameter.setWeight(itemId);
                    txtWeight.setText(itemName);
                } else if (requestCode == 500) {
                    mParameter.setProvinceid(itemId);
                    txtProvince.setText(itemName);
                    mParameter.setCityid(0);
                    txtCity.setText("点击选择");
                }else if(requestCode == 600) {
                    mParameter.setCityid(itemId);
                    txtCity.setText(itemName);
                } else if(requestCode == 1) {
                    // Parameter is read from the returned Intent and defaults to 0, which matches
                    // no case.
                    int parameter = data.getIntExtra("Parameter",0);
                    assignReturnSignleValue(parameter,itemId,itemName);
                }
            }
        }
    }

    /**
     * The Value string goes into the body and the Text string into the label. An unknown code
     * falls through the switch, and nothing is set.
     */
    protected void assignReturnMultiValue(int parameter,String selectValue,String selectText) {
        switch (parameter) {
            case 25:
                mParameter.setLanguage(selectValue);
                txtLanguage.setText(selectText);
                break;

            case 34:
                mParameter.setInterest(selectValue);
                txtInterest.setText(selectText);
                break;

            case 35:
                mParameter.setAttention(selectValue);
                txtAttention.setText(selectText);
                break;

            case 36:
                mParameter.setFood(selectValue);
                txtFood.setText(selectText);
                break;

            case 37:
                mParameter.setSports(selectValue);
                txtSports.setText(selectText);
                break;

            case 38:
                mParameter.setTravel(selectValue);
                txtTravel.setText(selectText);
                break;
            case 45:
                mParameter.setFilm(selectValue);
                txtFilm.setText(selectText);
                break;

        }
    }

    /**
     * Stores the item id in the body and its name in the label for the field matching the code its
     * click handler sent; for example, 43 sets housing. An unknown code changes nothing.
     */
    protected void assignReturnSignleValue(int parameter,int itemId,String itemName) {
        switch (parameter) {


            case 2:
                mParameter.setLunar(itemId);
                txtLunar.setText(itemName);
                break;
            case 3:
                mParameter.setBlood(itemId);
                txtBlood.setText(itemName);
                break;
            case 4:
                mParameter.setChildrenstatus(itemId);
                txtChildrenStatus.setText(itemName);
                break;
            case 5:
                mParameter.setEducation(itemId);
                txtEducation.setText(itemName);
                break;
            case 6:
                mParameter.setNational(itemId);
                txtNational.setText(itemName);
                break;
            case 7:
                mParameter.setJobs(itemId);
                txtJobs.setText(itemName);
                break;
            case 8:
                mParameter.setSalary(itemId);
                txtSalary.setText(itemName);
                break;
            case 17:
                mParameter.setCompanytype(itemId);
                txtCompanytype.setText(itemName);
                break;
            case 20:
                mParameter.setCaring(itemId);
                txtCaring.setText(itemName);
                break;
            case 23:
                mParameter.setSmoking(itemId);
                txtSmoking.setText(itemName);
                break;
            case 24:
                mParameter.setDrinking(itemId);
                txtDrinking.setText(itemName);
                break;
            case 26:
                mParameter.setFaith(itemId);
                txtFaith.setText(itemName);
                break;
            case 40:
                mParameter.setMarrystatus(itemId);
                txtMarryStatus.setText(itemName);
                break;
            case 43:
                mParameter.setHousing(itemId);
                txtHousing.setText(itemName);
                break;
        }
    }

    @UiThread
    protected void assignValue() {
        mParameter = new EditProfileParameter();
        mParameter.setLoveSort(mUserProfile.getLovesort());
        mParameter.setMonolog(mUserProfile.getMonolog());
        mParameter.setProvinceid(mUserProfile.getProvinceid());
        mParameter.setCityid(mUserProfile.getCityid());
        mParameter.setJobs(mUserProfile.getJobsValue());
        // Height and weight arrive as text. TryParseInt turns them into the int the body stores,
        // while the labels keep the raw text.
        mParameter.setHeight(ConvertUtil.TryParseInt(mUserProfile.getHeight()));
        mParameter.setEducation(mUserProfile.getEducationValue());
        mParameter.setMarrystatus(mUserProfile.getMarrystatusValue());
        mParameter.setNational(mUserProfile.getNationalValue());
        mParameter.setHousing(mUserProfile.getHousingValue());
        mParameter.setCaring(mUserProfile.getCaringValue());
        mParameter.setSalary(mUserProfile.getSalaryValue());
        mParameter.setWeight(ConvertUtil.TryParseInt(mUserProfile.getWeight()));
        mParameter.setLunar(mUserProfile.getLunarValue());
        mParameter.setBlood(mUserProfile.getBloodValue());
        mParameter.setFaith(mUserProfile.getFaithValue());
        mParameter.setFilm(mUserProfile.getFilmValue());
        mParameter.setFood(mUserProfile.getFoodValue());

        mParameter.setChildrenstatus(mUserProfile.getChildrenstatusValue());
        mParameter.setCompanytype(mUserProfile.getCompanytypeValue());
        mParameter.setDrinking(mUserProfile.getDrinkingValue());
        // Havechildren is copied through unchanged; no picker edits it, so it is sent back as
        // loaded.
        mParameter.setHavechildren(mUserProfile.getHavechildrenValue());
        mParameter.setInterest(mUserProfile.getInterestValue());
        mParameter.setLanguage(mUserProfile.getLanguageValue());
        mParameter.setTravel(mUserProfile.getTravelValue());
        mParameter.setSmoking(mUserProfile.getSmokingValue());
        mParameter.setSports(mUserProfile.getSportsValue());
        mParameter.setAttention(mUserProfile.getAttentionValue());

        // The profile holds the love sort as an id; parseLoveSort gives its label.
        txtLoveSort.setText(ConvertUtil.parseLoveSort(mUserProfile.getLovesort()));
        txtMonolog.setText(mUserProfile.getMonolog());
        txtHeight.setText(mUserProfile.getHeight());
        txtEducation.setText(mUserProfile.getEducation());
        txtMarryStatus.setText(mUserProfile.getMarrystatus());
        txtNational.setText(mUserProfile.getNational());
        txtJobs.setText(mUserProfile.getJobs());
        txtHousing.setText(mUserProfile.getHousing());
        txtCaring.setText(mUserProfile.getCaring());
        txtSalary.setText(mUserProfile.getSalary());
        txtProvince.setText(mUserProfile.getProvince());
        txtCity.setText(mUserProfile.getCity());
        txtWeight.setText(mUserProfile.getWeight());
        txtLunar.setText(mUserProfile.getLunar());
        txtBlood.setText(mUserProfile.getBlood());
        txtFaith.setText(mUserProfile.getFaith());
        txtCompanytype.setText(mUserProfile.getCompanytype());
        txtChildrenStatus.setText(mUserProfile.getChildrenstatus());
        txtLanguage.setText(mUserProfile.getLanguage());
        txtSmoking.setText(mUserProfile.getSmoking());
        txtDrinking.setText(mUserProfile.getDrinking());
        txtFood.setText(mUserProfile.getFood());
        txtTravel.setText(mUserProfile.getTravel());
        txtSports.setText(mUserProfile.getSports());
        txtAttention.setText(mUserProfile.getAttention());
        txtFilm.setText(mUserProfile.getFilm());
        txtInterest.setText(mUserProfile.getInterest());
    }
    /**
     * Fetches the profile for mUserId, showing a progress dialog that both callbacks hide.
     */
    protected void loadUserProfile() {
        showProcessDialog("获取用户信息...");
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<UserProfileModel> call = client.userprofile(mUserId);
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onResponse(Response<UserProfileModel> response) {
                hideProcessDialog();
                if (response.isSuccess()) {
                    // assignValue runs only on success. On either failure mParameter stays null,
                    // so the guarded clicks and every picker result do nothing, and Done reports
                    // no change.
                    mUserProfile = response.body();
                    assignValue();
                } else {
                    showErrorMessage("获取用户信息失败");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcessDialog();
                showErrorMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * Sets up the shared action bar from BaseActivity with an empty title.
     */
    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            // The back icon finishes with result code 10000 rather than leaving the result unset.
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(10000);
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("");
        }
    }
}
