/*
 * Shows a single-choice list and returns the tapped entry to the caller through setResult. The
 * integer extra "Type" picks the data: 100 gives three fixed entries, 2000 and 2001 give 18 to 60,
 * 300 gives 120 to 200, 400 gives 30 to 180, 500 and 600 fetch areas from the server, and any
 * other value fetches love parameters. The "Parameter" extra is sent with those requests and
 * echoed back in the result. Each path fills mDataSource and then builds the adapter through
 * initAdapter.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Bean.ItemBean;
import com.dradetra.app.Model.AreaModel;
import com.dradetra.app.Model.LoveParameterModel;
import com.dradetra.app.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_single_select)
public class SingleSelectActivity extends BaseActivity {
    @ViewById(R.id.lvSignle)
    protected ListView lvSingle;
    protected ProgressDialog mProcess;
    protected SingleItemAdapter mAdapter;
    /**
     * Backing list for both the adapter and the click listener. loadData replaces it with a new
     * list before filling it, and its positions match the ListView positions one to one.
     */
    protected List<ItemBean> mDataSource;

    /**
     * Taken from the "Parameter" extra. It is the argument of the area and love parameter requests
     * and is returned unchanged in the result.
     */
    protected int mParameter;
    /**
     * Taken from the "Type" extra. It selects the data source in loadData and becomes the result
     * code on selection.
     */
    protected int mType;

    /**
     * Holds the text view of a list row, looked up when the row is inflated.
     */
    static class ViewHolderItem {
        TextView txtContent;
    }

    @AfterViews
    protected void initViews() {
        initActionBar();

        Intent intent = getIntent();
        // Both extras default to 0 when absent. 0 matches none of the fixed types, so loadData
        // then takes the love parameter request with parameter 0.
        mType = intent.getIntExtra("Type", 0);
        mParameter = intent.getIntExtra("Parameter", 0);
        // For server-backed types this returns at once, and the list fills only when the response
        // arrives.
        loadData();

        lvSingle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDataSource directly, because the adapter shows that list
                // in order.
                ItemBean selectItem = mDataSource.get(position);

                Intent intent = new Intent();
                intent.putExtra("ItemId", selectItem.getItemId());
                intent.putExtra("ItemName", selectItem.getItemName());
                intent.putExtra("Parameter", mParameter);
                // The Type value is sent as the result code, with the chosen id, name and the
                // echoed Parameter as extras; the back arrow instead sends 999 with no data.
                setResult(mType, intent);
                finish();
            }
        });
    }

    /**
     * Posted to the UI thread, so it may be called from any thread, including the network
     * callbacks below.
     */
    @UiThread
    protected void initAdapter() {
        mAdapter = new SingleItemAdapter(this, mDataSource);
        lvSingle.setAdapter(mAdapter);
    }

    /**
     * Every branch fills mDataSource and then calls initAdapter. The ranges are inclusive, so 18
     * to 60 gives 43 rows, each with the same number as id and name, e.g. id 25 shown as "25".
     */
    protected void loadData() {
        mDataSource = new ArrayList<>();
        // Three fixed entries with ids 1, 2 and 3.
        if (mType == 100) {
            ItemBean t = new ItemBean();
            t.setItemId(1);
            t.setItemName("T");
            mDataSource.add(t);

            ItemBean p = new ItemBean();
            p.setItemId(2);
            p.setItemName("P");
            mDataSource.add(p);

            ItemBean h = new ItemBean();
            h.setItemId(3);
            h.setItemName("H");
            mDataSource.add(h);

            initAdapter();
        } else if (mType == 2000) {
            for (int i = 18; i <= 60; i++) {
                ItemBean temp = new ItemBean();
                temp.setItemId(i);
                temp.setItemName(i + "");
                mDataSource.add(temp);
            }
            initAdapter();
        } else if (mType == 2001) {
            for (int i = 18; i <= 60; i++) {
                ItemBean temp = new ItemBean();
                temp.setItemId(i);
                temp.setItemName(i + "");
                mDataSource.add(temp);
            }
            initAdapter();
        } else if (mType == 300) {
            for (int i = 120; i <= 200; i++) {
                ItemBean temp = new ItemBean();
                temp.setItemId(i);
                temp.setItemName(i + "");
                mDataSource.add(temp);
            }
            initAdapter();
        } else if (mType == 400) {
            for (int i = 30; i <= 180; i++) {
                ItemBean temp = new ItemBean();
                temp.setItemId(i);
                temp.setItemName(i + "");
                mDataSource.add(temp);
            }
            initAdapter();
        } else if (mType == 500 || mType == 600) {
            showProcessDialog("获取信息...");
            SystemClient client = ServiceGenerator.createService(SystemClient.class);
            Call<List<AreaModel>> call = client.area(mParameter);
            call.enqueue(new Callback<List<AreaModel>>() {
                @Override
                public void onResponse(Response<List<AreaModel>> response) {
                    hideProcessDialog();
                    if (response.isSuccess()) {
                        List<AreaModel> list = response.body();
                        // Each area's id and name become one row, appended to the list created at
                        // the top of this method.
                        for (AreaModel item : list) {
                            ItemBean temp = new ItemBean();
                            temp.setItemId(item.getAreaid());
                            temp.setItemName(item.getAreaname());
                            mDataSource.add(temp);
                        }
                        initAdapter();
                    } else {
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
        } else {
            showProcessDialog("获取信息...");
            SystemClient client = ServiceGenerator.createService(SystemClient.class);
            Call<List<LoveParameterModel>> call = client.loveparamter(mParameter);
            call.enqueue(new Callback<List<LoveParameterModel>>() {
                @Override
                public void onResponse(Response<List<LoveParameterModel>> response) {
                    hideProcessDialog();
                    if (response.isSuccess()) {
                        List<LoveParameterModel> list = response.body();
                        for (LoveParameterModel item : list) {
                            ItemBean temp = new ItemBean();
                            temp.setItemId(item.getTypeId());
                            temp.setItemName(item.getTypeName());
                            mDataSource.add(temp);
                        }
                        initAdapter();
                    } else {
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

    }


    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);

        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow reports code 999 with no extras, so a caller can tell a
                    // cancel apart from a selection whose code is the Type.
                    setResult(999);
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("");
        }
    }

    /**
     * Renders the name of each ItemBean in a list_single_item row, reading from the same list that
     * the click listener indexes.
     */
    public class SingleItemAdapter extends BaseAdapter {
        private Context context;
        private List<ItemBean> dataSource;

        public SingleItemAdapter(Context context, List<ItemBean> dataSource) {
            this.context = context;
            this.dataSource = dataSource;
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
            // Always 0; the click listener reads mDataSource by position, so this row id is never
            // consulted.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolderItem) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_single_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            }

            if (position < dataSource.size()) {
                ItemBean itemBean = dataSource.get(position);
                viewHolder.txtContent.setText(itemBean.getItemName());
            }

            return convertView;
        }
    }
}
