/*
 * Shows the details of one party, fetched by the id passed in the "PartyId" intent extra, and lets
 * a logged-in user sign up through JoinPartyFragment. initView shows a progress dialog and starts
 * loadData. A successful response is stored in model, and refreshView fills every view from it.
 * The status button opens the login screen when no user is logged in, or the join dialog
 * otherwise. The dialog reports back through onJoinInputComplete, which posts the sign-up with the
 * same id. Both requests share mProcess: showProcess replaces it and hideProcess dismisses the
 * current one.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.JoinPartyParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.AppConfig;
import com.dradetra.app.AppContext;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Fragment.Community.JoinPartyFragment;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.PartyModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.LessWebView;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_party_detail)
public class PartyDetailActivity extends BaseActivity implements
		JoinPartyFragment.JoinInputListener {

	/**
	 * Only the most recently shown dialog is kept; hideProcess dismisses just this one.
	 */
	protected ProgressDialog mProcess;
	/**
	 * Read once in initView and used by both the detail request and the sign-up request.
	 */
	protected String mCurrentId;
	protected PartyModel model;
	@ViewById
	protected ImageView imgLogo;
	@ViewById
	protected TextView txtTitle;
	@ViewById
	protected TextView txtJoinCount;
	@ViewById
	protected TextView txtFee;
	@ViewById
	protected TextView txtContract;
	@ViewById
	protected TextView txtLocation;
	@ViewById
	protected TextView txtCalendar;
	@ViewById
	protected TextView txtTel;
	@ViewById
	protected TextView txtTraffic;
	@ViewById
	protected TextView txtEnd;
	@ViewById
	protected TextView txtViewCount;
	@ViewById
	protected TextView txtAddDate;

	@ViewById(R.id.lesWebView)
	protected LessWebView webView;

	@ViewById(R.id.btnStatus)
	protected Button btnStatus;

	@AfterViews
	protected void initView() {
		initActionBar();

		// getStringExtra returns null when the extra is absent, and that null is sent to the party
		// request as it is.
		mCurrentId = getIntent().getStringExtra("PartyId");
		showProcess("加载数据...");
		loadData();
	}

	@Background
	protected void loadData() {
		CommunityClient client = ServiceGenerator
				.createService(CommunityClient.class);
		Call<PartyModel> call = client.party(mCurrentId);
		call.enqueue(new retrofit2.Callback<PartyModel>() {
			@Override
			public void onResponse(Response<PartyModel> response) {
				hideProcess();
				if (response.isSuccess()) {
					model = response.body();
					refreshView();
				} else {
					showMessage(APIErrorUtil.parseError(response).getMessage());
				}
			}

			@Override
			public void onFailure(Throwable t) {
				hideProcess();
				showMessage("抱歉，网络连接失败，请重试");
			}
		});
	}

	/**
	 * The login state is checked at click time, so logging in elsewhere takes effect without
	 * reloading this screen.
	 */
	@Click(R.id.btnStatus)
	protected void onStatusClick() {
		if (!AppConfig.isLogin()) {
			// goto login
			Intent intent = new Intent(this, LoginActivity_.class);
			startActivity(intent);
		} else {
			JoinPartyFragment joinPartyFragment = new JoinPartyFragment();
			joinPartyFragment.show(getSupportFragmentManager(), "JoinParty");
		}
	}

	/**
	 * Relies on model having been set by a successful load, which is the only place it is called
	 * from.
	 */
	@UiThread
	protected void refreshView() {
		txtTitle.setText(model.getTitle());

		if (!ValidUtil.isEmpty(model.getUploadfiles())) {
			Picasso.with(this).load(model.getUploadfiles()).into(imgLogo);
		}
		txtJoinCount.setText("已报名: " + model.getSignupcount());
		txtFee.setText("¥" + model.getFee());

		txtContract.setText(model.getHoster());
		txtLocation.setText(model.getProvince() + " " + model.getCity() + " "
				+ model.getPartyaddress());
		txtCalendar.setText(model.getPartytime());
		txtTel.setText(model.getContact());
		txtTraffic.setText(model.getTraffic());
		// The sign-up deadline and the added time both go through ConvertUtil.TimeSpanFormat.
		txtEnd.setText(ConvertUtil.TimeSpanFormat(model.getEndsignup()));
		txtViewCount.setText("" + model.getHits());
		txtAddDate.setText(ConvertUtil.TimeSpanFormat(model.getAddtime()));

		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the party's HTML content, which is loaded as UTF-8 with no
		// base URL.
		webSettings.setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, model.getContent(), "text/html",
				"utf-8", null);

		// Status 2 is the only value that enables the button, with a green background and white
		// text. Statuses 0, 1 and any other value disable it with grey colours and differ only in
		// the label.
		switch (model.getStatus()) {
		case 0:
			btnStatus.setEnabled(false);
			btnStatus.setBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.colorLine));
			btnStatus.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.closeBlack));
			btnStatus.setText("已经结束");
			break;
		case 1:
			btnStatus.setEnabled(false);
			btnStatus.setBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.colorLine));
			btnStatus.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.closeBlack));
			btnStatus.setText("请先登录");
			break;
		case 2:
			btnStatus.setEnabled(true);
			btnStatus.setBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.greenBg));
			btnStatus.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.colorWhite));
			btnStatus.setText("我要报名");
			break;
		default:
			btnStatus.setEnabled(false);
			btnStatus.setBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.colorLine));
			btnStatus.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.closeBlack));
			btnStatus.setText("已报名");
			break;
		}

	}

	/**
	 * The null check covers the case where no dialog has been shown yet.
	 */
	@UiThread
	protected void hideProcess() {
		if (mProcess != null) {
			mProcess.dismiss();
		}

	}

	@UiThread
	protected void showProcess(String msg) {
		// The dialog is indeterminate and cannot be cancelled by the user, so it stays until
		// hideProcess runs.
		mProcess = ProgressDialog.show(this, "", msg, true, false);
	}

	protected void initActionBar() {
		View loginActionBar = getLayoutInflater().inflate(
				R.layout.action_bar_normal, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(loginActionBar, params);

		ImageView imgLeft = (ImageView) loginActionBar
				.findViewById(R.id.imgLeft);

		if (imgLeft != null) {
			imgLeft.setImageResource(R.drawable.icon_back);
			imgLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		TextView actionBarTitle = (TextView) loginActionBar
				.findViewById(R.id.txtTitle);
		// The custom action bar title is cleared, since the party title is shown in txtTitle
		// instead.
		if (actionBarTitle != null)
			actionBarTitle.setText("");
	}

	@UiThread
	protected void showMessage(String msg) {
		// Messages appear as a Crouton in ALERT style attached to this activity.
		Crouton.makeText(this, msg, Style.ALERT).show();
	}
	
	/**
	 * Called by JoinPartyFragment with the entered phone and QQ. A successful sign-up only hides
	 * the dialog and shows no message or refresh; only error statuses and network failures produce
	 * a message.
	 */
	@Override
	public void onJoinInputComplete(String phone, String qq) {
		showProcess("正在报名....");

		final JoinPartyParameter parameter = new JoinPartyParameter();
		parameter.setMobile(phone);
		parameter.setQq(qq);
		parameter.setPartyid(mCurrentId);

		CommunityClient client = ServiceGenerator
				.createService(CommunityClient.class);
		Call<Void> call = client.joinparty(parameter);

		call.enqueue(new retrofit2.Callback<Void>() {
			@Override
			public void onResponse(Response<Void> response) {
				hideProcess();
				if (!response.isSuccess()) {
					// ops error happen
					APIErrorModel error = APIErrorUtil.parseError(response);
					showMessage(error.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable t) {
				hideProcess();
				// network fail
				showMessage("抱歉，网络连接失败，请重试");
			}
		});
	}

}
