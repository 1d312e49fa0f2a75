/*
 * Collects member search criteria into a SearchMemberParameter and hands it back to the activity
 * that opened it. Each criteria row opens SingleSelectActivity_ with a numeric selection type, and
 * onActivityResult stores the chosen id in mParameter and its name in the matching label. The city
 * row depends on state shared through mParameter: it opens only once a province id is set, and
 * picking a new province clears the city. Searching returns result 100 with the parameter
 * serialized under "SearchValue"; the back arrow returns 999 with no data.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.Paramter.SearchMemberParameter;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_advance_search)
public class AdvanceSearchActivity extends BaseActivity {
    /**
     * Created in initView and changed by every selection; the code treats a province id of 0 as no
     * province chosen.
     */
    protected SearchMemberParameter mParameter;

    /**
     * Free-text user id, read only when Search is pressed.
     */
    @ViewById(R.id.etUserId)
    protected EditText mEtUserId;

    @ViewById(R.id.txtSelectCategory)
    protected TextView mTxtLoveSort;

    @ViewById(R.id.txtStartAge)
    protected TextView mTxtStartAge;

    @ViewById(R.id.txtEndAge)
    protected TextView mTxtEndAge;

    @ViewById(R.id.txtProvince)
    protected TextView mTxtProvince;

    @ViewById(R.id.txtCity)
    protected TextView mTxtCity;

    @AfterViews
    protected void initView() {
        initActionBar();
        mParameter = new SearchMemberParameter();
    }

    // The selection type is also used as the request code
    @Click(R.id.layoutGroup)
    protected void onGroupClick() {
        Intent intent = new Intent(AdvanceSearchActivity.this, SingleSelectActivity_.class);
        // The returned choice is stored as lovesort and shown in the category label.
        intent.putExtra("Type", 100);
        startActivityForResult(intent, 100);
    }

    @Click(R.id.layoutStartAge)
    protected void onStartAgeClick() {
        Intent intent = new Intent(AdvanceSearchActivity.this, SingleSelectActivity_.class);
        // Start and end age use separate types, 2000 and 2001, so their results update different
        // fields.
        intent.putExtra("Type", 2000);
        startActivityForResult(intent, 2000);
    }

    @Click(R.id.layoutEndAge)
    protected void onEndAgeClick() {
        Intent intent = new Intent(AdvanceSearchActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type", 2001);
        startActivityForResult(intent, 2001);
    }

    @Click(R.id.layoutProvince)
    protected void onProvinceClick() {
        Intent intent = new Intent(AdvanceSearchActivity.this, SingleSelectActivity_.class);
        intent.putExtra("Type", 500);
        // Provinces are requested with a Parameter of 0, while the city list below passes the
        // chosen province id instead.
        intent.putExtra("Parameter", 0);
        startActivityForResult(intent, 500);
    }

    @Click(R.id.layoutCity)
    protected void onCityClick() {
        // The city list is scoped by a province, so while provinceid is still 0 (nothing chosen
        // yet, or never chosen) only an alert is shown.
        if (mParameter.getProvinceid() == 0) {
            Crouton.makeText(this, R.string.message_select_province, Style.ALERT).show();
        } else {
            Intent intent = new Intent(AdvanceSearchActivity.this, SingleSelectActivity_.class);
            intent.putExtra("Type", 600);
            intent.putExtra("Parameter", mParameter.getProvinceid());
            startActivityForResult(intent, 600);
        }
    }

    @Click(R.id.btnSearch)
    protected void onClickSearch() {
        // Only the user id is read here; every other field keeps the last selection made, or its
        // initial value if that row was never used.
        mParameter.setUserid(mEtUserId.getText().toString().trim());
        // Page size is fixed at 20 for every search.
        mParameter.setPagesize(20);

        Bundle bundle = new Bundle();
        // putSerializable requires SearchMemberParameter to be Serializable; the caller reads the
        // parameter back under the same key.
        bundle.putSerializable("SearchValue", mParameter);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // 100 asks the caller to run the search; the back arrow sends 999 instead.
        setResult(100, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than 999 that has data is read as carrying "ItemId" and "ItemName";
        // ItemId falls back to 0 when absent.
        if (resultCode != 999 && data != null) {
            int itemId = data.getIntExtra("ItemId", 0);
            String itemName = data.getStringExtra("ItemName");
            // A request code not matched below leaves the parameter and labels unchanged.
            if (requestCode == 100) {
                mParameter.setLovesort(itemId);
                mTxtLoveSort.setText(itemName);
            } else if (requestCode == 500) {
                // A new province invalidates the chosen city
                mParameter.setProvinceid(itemId);
                mTxtProvince.setText(itemName);
                mParameter.setCityid(0);
                // The city label goes back to its prompt text so the screen matches cityid 0.
                mTxtCity.setText("点击选择");
            } else if (requestCode == 600) {
                mParameter.setCityid(itemId);
                mTxtCity.setText(itemName);
            } else if (requestCode == 2000) {
                mParameter.setStartage(itemId);
                mTxtStartAge.setText(itemName);
            } else if (requestCode == 2001) {
                mParameter.setEndage(itemId);
                mTxtEndAge.setText(itemName);
            }
        }
    }

    protected void initActionBar() {
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(mCustomView, lp);

        ImageView imgLeft = (ImageView) mCustomView.findViewById(R.id.imgLeft);
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 999 with null data is the cancel code; onActivityResult above skips the same
                    // value when a selection screen returns it.
                    setResult(999, null);
                    finish();
                }
            });
        }

        TextView mTxtTitle = (TextView) mCustomView.findViewById(R.id.txtTitle);
        if (mTxtTitle != null) {
            mTxtTitle.setText("");
        }
    }
}
