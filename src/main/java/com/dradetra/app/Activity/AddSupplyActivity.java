/*
 * Collects a supply-or-demand posting from a form and submits it to the community service. The
 * shared mParameter object is created in initView and then filled piece by piece. The category and
 * type dialogs set their fields, and the province and city pickers, run as a separate activity and
 * answered in onActivityResult, set the region ids. onSubmit copies the text fields into it only
 * after every required value has passed its check. Submission runs asynchronously through Retrofit
 * with a progress dialog that both callbacks dismiss; success closes the screen and errors appear
 * as alert Croutons.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddSupplyParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.R;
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

@EActivity(R.layout.activity_add_supply)
public class AddSupplyActivity extends BaseActivity {

    @ViewById(R.id.etTitle)
    protected EditText etTitle;

    @ViewById(R.id.etContent)
    protected EditText etContent;

    @ViewById(R.id.etContract)
    protected EditText etContract;

    @ViewById(R.id.etPhone)
    protected EditText etPhone;

    @ViewById(R.id.etQQ)
    protected EditText etQQ;

    @ViewById(R.id.etPrice)
    protected EditText etPrice;

    @ViewById(R.id.txtProvince)
    protected TextView txtProvince;

    @ViewById(R.id.txtCity)
    protected TextView txtCity;


    @ViewById(R.id.txtSelectCategory)
    protected TextView txtSelectCategory;

    @ViewById(R.id.txtSelectType)
    protected TextView txtSelectType;


    /**
     * Accumulates the post across dialogs, picker results and submit; onSubmit treats a category,
     * province or city id of 0 and a negative type as not yet chosen.
     */
    protected AddSupplyParameter mParameter;

    /**
     * Dialog from the most recent showProcess, kept so hideProcess can dismiss it; null until the
     * first submit reaches the network call.
     */
    protected ProgressDialog mProcess;

    @AfterViews
    protected void initView() {
        initActionBar();

        mParameter = new AddSupplyParameter();
        // Types 0 and 1 are real choices made in onTypeClick, so -1 marks the type as unchosen for
        // the check in onSubmit.
        mParameter.setType(-1);
    }

    @Click(R.id.btnSubmit)
    protected void onSubmit() {
        // Each field is trimmed, so input made only of whitespace counts as empty in the checks
        // below.
        String title = etTitle.getText().toString().trim();
        String price = etPrice.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        String contract = etContract.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String qq = etQQ.getText().toString().trim();

        // Checks run in this order and stop at the first failure, so one message shows per tap;
        // price and QQ are optional and are sent even when empty.
        if (mParameter.getCatid() == 0) {
            showMessage("请选择分类");
        } else if (mParameter.getType() < 0) {
            showMessage("请选择供需类型");
        } else if (ValidUtil.isEmpty(title)) {
            showMessage("请输入标题");
        } else if (mParameter.getProvinceid() == 0 || mParameter.getCityid() == 0) {
            showMessage("请选择所在地区");
        } else if (ValidUtil.isEmpty(content)) {
            showMessage("请输入内容");
        } else if (ValidUtil.isEmpty(contract)) {
            showMessage("请输入联系人");
        } else if (ValidUtil.isEmpty(phone)) {
            showMessage("请输入联系方式");
        } else {
            // Text values are copied into mParameter only after all checks pass; the selections
            // made earlier are already stored there.
            mParameter.setTitle(title);
            mParameter.setMoney(price);
            mParameter.setContent(content);
            mParameter.setContact(contract);
            mParameter.setMobile(phone);
            mParameter.setQq(qq);

            // showProcess makes the dialog non-cancelable, so the user waits until one of the
            // callbacks below dismisses it.
            showProcess("正在发布....");
            CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
            Call<Void> call = client.addSupply(mParameter);
            call.enqueue(new Callback<Void>() {
                             @Override
                             public void onResponse(Response<Void> response) {
                                 hideProcess();
                                 // finish() leaves the screen only on a success status; any other
                                 // status is parsed into the server's error message and the form
                                 // stays filled for another try.
                                 if (response.isSuccess()) {
                                     finish();
                                 } else {
                                     APIErrorModel error = APIErrorUtil.parseError(response);
                                     showMessage(error.getMessage());
                                 }
                             }

                             @Override
                             public void onFailure(Throwable t) {
                                 // onFailure covers requests that got no HTTP response at all,
                                 // shown with a generic network message.
                                 hideProcess();
                                 showMessage("抱歉，网络连接失败，请重试");
                             }
                         }
            );
        }
    }

    /**
     * Offers four categories in a single-choice list; the chosen label is mapped to catid 1 to 4
     * in list order and echoed in txtSelectCategory, while cancel keeps the previous choice.
     */
    @Click(R.id.layoutSelectCategory)
    protected void onCategoryClick() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_textview);
        arrayAdapter.add("房屋租赁");
        arrayAdapter.add("招聘求职");
        arrayAdapter.add("顺风车");
        arrayAdapter.add("淘店铺");

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                // Matching is on the label text, so these strings must stay identical to the ones
                // added above; for example the third item sets catid 3.
                if (strName.equals("房屋租赁")) {
                    mParameter.setCatid(1);
                } else if (strName.equals("招聘求职")) {
                    mParameter.setCatid(2);
                } else if (strName.equals("顺风车")) {
                    mParameter.setCatid(3);
                } else if (strName.equals("淘店铺")) {
                    mParameter.setCatid(4);
                }
                txtSelectCategory.setText(strName);
            }
        });
        builderSingle.show();
    }

    /**
     * Same pattern for the type: the first item sets type 0 and the second type 1, either of which
     * passes the type check in onSubmit.
     */
    @Click(R.id.layoutSelectType)
    protected void onTypeClick() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_textview);
        arrayAdapter.add("转让");
        arrayAdapter.add("求购");

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                if (strName.equals("转让")) {
                    mParameter.setType(0);
                } else if (strName.equals("求购")) {
                    mParameter.setType(1);
                }
                txtSelectType.setText(strName);
            }
        });
        builderSingle.show();
    }

    // 500 selects a province, 600 a city of the chosen province
    @Click(R.id.layoutProvince)
    protected void onProvinceClick() {
        Intent intent = new Intent(AddSupplyActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type", 500);
        // Provinces have no parent, so the parent parameter is 0; the chosen id comes back as
        // ItemId in onActivityResult under request code 500.
        intent.putExtra("Parameter", 0);
        startActivityForResult(intent, 500);
    }

    @Click(R.id.layoutCity)
    protected void onCityClick() {
        // A city list needs the province id as its parent, so without a province the picker is not
        // opened and an alert is shown instead.
        if (mParameter.getProvinceid() == 0) {
            Crouton.makeText(this, R.string.message_select_province, Style.ALERT).show();
        } else {
            Intent intent = new Intent(AddSupplyActivity.this, SingleSelectActivity_.class);
            intent.putExtra("Type", 600);
            intent.putExtra("Parameter", mParameter.getProvinceid());
            startActivityForResult(intent, 600);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with result code 999, or without data (the Back key), are ignored here.
        if (resultCode != 999 && data != null) {
            // ItemId falls back to 0 when absent, a value onSubmit would reject as unselected.
            int itemId = data.getIntExtra("ItemId", 0);
            String itemName = data.getStringExtra("ItemName");

            if (requestCode == 500) {
                mParameter.setProvinceid(itemId);
                txtProvince.setText(itemName);

                // A new province invalidates the old city, so the city id goes back to 0 and its
                // label to the prompt, forcing a fresh city choice before submit.
                mParameter.setCityid(0);
                txtCity.setText("点击选择");
            } else if (requestCode == 600) {
                mParameter.setCityid(itemId);
                txtCity.setText(itemName);
            }
        }
    }

    @UiThread
    protected void showMessage(String msg) {
        Crouton.makeText(this, msg, Style.ALERT).show();
    }

    @UiThread
    protected void hideProcess() {
        // Null check because a callback could in principle run hideProcess before any dialog was
        // created.
        if (mProcess != null) {
            mProcess.dismiss();
        }
    }

    @UiThread
    protected void showProcess(String msg) {
        mProcess = ProgressDialog.show(this, "", msg, true, false);
    }

    /**
     * Replaces the action bar content with a custom layout that fills it; the back image finishes
     * the activity, and the title is left blank.
     */
    protected void initActionBar() {
        View loginActionBar = getLayoutInflater().inflate(
                R.layout.action_bar_normal,
                null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(loginActionBar, params);

        ImageView imgLeft = (ImageView) loginActionBar.findViewById(R.id.imgLeft);
        // Each view is looked up by id and skipped if the inflated layout does not contain it.
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView actionBarTitle = (TextView)loginActionBar.findViewById(R.id.txtTitle);
        if(actionBarTitle != null) {
            actionBarTitle.setText("");
        }
    }
}
