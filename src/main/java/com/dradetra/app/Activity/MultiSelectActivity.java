/*
 * Lets the user tick several options of one parameter type and returns the picks to the calling
 * screen as comma-joined names and ids. After the views are injected, initView reads the
 * "Parameter" and "InitValue" extras and calls loadData, which fetches the options from
 * SystemClient.loveparamter and pre-ticks those whose id appears in InitValue. It then hands the
 * filled mDataSource to the adapter on the UI thread. Checkbox changes in the adapter write
 * straight into the shared ItemBean objects, and the right action-bar button reads them back to
 * build the result. Back sets result code 999; a valid pick of one to five items sets result code
 * 2.
 */
package com.dradetra.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Bean.ItemBean;
import com.dradetra.app.Model.LoveParameterModel;
import com.dradetra.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_multi_select)
public class MultiSelectActivity extends BaseActivity {

    @ViewById(R.id.lvMulti)
    protected ListView lvMulti;

    /**
     * Both the adapter and the select button use the same mDataSource list instance, so ticks made
     * in rows are what the button later counts.
     */
    protected MultiItemAdapter mAdapter;
    protected List<ItemBean> mDataSource;

    /**
     * Parameter type id, 0 when the extra is absent; it is sent in the request and echoed back in
     * the result intent.
     */
    protected int mParameter;
    /**
     * Comma-separated ids of the options to pre-tick, for example "3,7".
     */
    protected String mInitValue;

    @AfterViews
    protected void initView(){
        initActionBar();

        Intent intent = getIntent();
        mParameter = intent.getIntExtra("Parameter", 0);
        mInitValue= intent.getStringExtra("InitValue");
        loadData();
    }

    /**
     * Called from the network callback, so the annotation moves adapter creation onto the UI
     * thread before the ListView is touched.
     */
    @UiThread
    protected void initAdapter(){
        mAdapter = new MultiItemAdapter(this, mDataSource);
        lvMulti.setAdapter(mAdapter);
    }

    /**
     * A fresh empty list is assigned before the request starts, so until a successful response
     * arrives the select button counts zero items and shows the alert.
     */
    protected void loadData(){
        mDataSource = new ArrayList<ItemBean>();

        showProcessDialog("获取信息...");
        SystemClient client = ServiceGenerator.createService(SystemClient.class);
        Call<List<LoveParameterModel>> call = client.loveparamter(mParameter);
        call.enqueue(new Callback<List<LoveParameterModel>>() {
            @Override
            public void onResponse(Response<List<LoveParameterModel>> response) {
                hideProcessDialog();
                if(response.isSuccess()){
                    List<LoveParameterModel> list = response.body();

                    // Ids are matched as whole string tokens: with InitValue "3,7" the split gives
                    // ["3","7"], so typeId 7 becomes "7" and is ticked, while typeId 17 is not.
                    String [] initValues = mInitValue.split(",");

                    for (LoveParameterModel model : list){
                        ItemBean itemBean = new ItemBean();
                        itemBean.setItemId(model.getTypeId());
                        itemBean.setItemName(model.getTypeName());
                        itemBean.setIsSelect(false);

                        if(Arrays.asList(initValues).contains(""+model.getTypeId())){
                            itemBean.setIsSelect(true);
                        }

                        mDataSource.add(itemBean);
                    }

                    initAdapter();

                }else{
                    // On a non-success status no adapter is set, so the list stays empty.
                    showErrorMessage("获取信息失败");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcessDialog();
                showErrorMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    protected void initActionBar()
    {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);

        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView) mActionBarView.findViewById(R.id.txtRight);

        if (mActionBarLeftImage != null)
        {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);

            mActionBarLeftImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 999 tells the caller nothing was chosen, as distinct from code 2 on a
                    // confirmed pick.
                    setResult(999);
                    finish();
                }
            });
        }

        if (mTxtActionBarTitle != null)
        {
            mTxtActionBarTitle.setText("");
        }

        if(mTxtActionBarRightTitle != null){
            mTxtActionBarRightTitle.setVisibility(View.VISIBLE);
            mTxtActionBarRightTitle.setText("选择");
            mTxtActionBarRightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each selected item appends its name and id followed by a comma, in list
                    // order.
                    String selectText = "";
                    String selectValue = "";
                    int count = 0;

                    for(ItemBean itemBean : mDataSource){
                        if(itemBean.isSelect() == true){
                            selectText+=(itemBean.getItemName()+",");
                            selectValue+=(itemBean.getItemId()+",");
                            count++;
                        }
                    }

                    // The pick must hold between one and five items; outside that range an alert
                    // is shown and the screen stays open.
                    if(count == 0){
                        Crouton.makeText(MultiSelectActivity.this, R.string.message_select_atleast_one, Style.ALERT).show();
                    }else if(count > 5){
                        Crouton.makeText(MultiSelectActivity.this, R.string.message_select_max_count, Style.ALERT).show();
                    }else{

                        // Drops the trailing comma: ids 3 and 7 build "3,7," and become "3,7". At
                        // least one comma is present because count is at least 1 here.
                        selectText=selectText.substring(0, selectText.length()-1);
                        selectValue=selectValue.substring(0, selectValue.length()-1);

                        Intent intent = new Intent();
                        intent.putExtra("Text", selectText);
                        intent.putExtra("Value", selectValue);
                        intent.putExtra("Parameter", mParameter);
                        setResult(2, intent);
                        finish();
                    }
                }
            });
        }

    }

    /**
     * Holds the two row views so they can be looked up once per inflated row.
     */
    static class ViewHolderItem {
        TextView txtContent;
        CheckBox cbSelect;
    }

    /**
     * Renders each ItemBean as a name and a checkbox over the activity's shared list.
     */
    public class MultiItemAdapter extends BaseAdapter {
        private List<ItemBean> dataSource;
        private Context context;

        public MultiItemAdapter(Context context, List<ItemBean> dataSource) {
            this.context=context;
            this.dataSource=dataSource;
        }
        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; selection is tracked through the ItemBean objects, not row
            // ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder = null;
            // A new row is inflated whenever there is no recycled view or the recycled view
            // carries no tag.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_multi_select, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                viewHolder.cbSelect= (CheckBox) convertView.findViewById(R.id.cbSelect);

            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }

            if (position < dataSource.size()) {
                final ItemBean itemBean = dataSource.get(position);
                viewHolder.txtContent.setText(itemBean.getItemName());
                // The checkbox state is taken from the model so a rebuilt row shows the stored
                // choice.
                viewHolder.cbSelect.setChecked(itemBean.isSelect());

                // The listener captures this row's ItemBean, so toggling writes the choice back
                // into the shared list that the select button reads.
                viewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        itemBean.setIsSelect(isChecked);
                    }
                });
            }
            return convertView;
        }
    }
}
