/*
 * Stand-in for the chat service's conversation list, written for this project.
 * Here it is a support Fragment whose views are built in code: a ListView with one row per
 * conversation kept by RongIM, newest first, showing the portrait, the name and the portrait URI
 * text that the app's UserInfoProvider gives (the user id when it gives nothing) and the latest
 * message. A tap on the portrait goes to the app's ConversationBehaviorListener; a tap on the row
 * opens ConversationActivity. While started it follows every change of the conversations.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends Fragment {
    protected ListView mListView;
    protected ConversationAdapter mAdapter;

    private final Runnable mObserver = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public ConversationListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        mListView = new ListView(context);
        mAdapter = new ConversationAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openConversation(mAdapter.getItem(position));
            }
        });
        root.addView(mListView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView empty = new TextView(context);
        empty.setText("暂无会话");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mListView.setEmptyView(empty);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        RongIM.getInstance().addConversationObserver(mObserver);
        refresh();
    }

    @Override
    public void onStop() {
        RongIM.getInstance().removeConversationObserver(mObserver);
        super.onStop();
    }

    protected void refresh() {
        if (mAdapter == null || !isAdded() || getView() == null) {
            return;
        }
        mAdapter.setConversations(RongIM.getInstance().getConversationList());
    }

    protected void openConversation(RongIM.Conversation conversation) {
        if (conversation == null || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("targetId", conversation.getTargetId());
        intent.putExtra("title", displayName(conversation.getTargetId(), userInfoOf(conversation.getTargetId())));
        startActivity(intent);
    }

    /** The provider's user, or one made of the id alone when the provider knows nothing. */
    private static UserInfo userInfoOf(String targetId) {
        UserInfo info = RongIM.getInstance().findUserInfo(targetId);
        return info != null ? info : new UserInfo(targetId, targetId, null);
    }

    private static String displayName(String targetId, UserInfo info) {
        String name = info.getName();
        return name != null && name.length() > 0 ? name : targetId;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    static class ViewHolder {
        ImageView imgPortrait;
        TextView txtName;
        TextView txtPortraitUri;
        TextView txtLatest;
    }

    protected class ConversationAdapter extends BaseAdapter {
        private List<RongIM.Conversation> mConversations = new ArrayList<RongIM.Conversation>();

        void setConversations(List<RongIM.Conversation> conversations) {
            mConversations = conversations;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mConversations.size();
        }

        @Override
        public RongIM.Conversation getItem(int position) {
            return mConversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = newRow(parent.getContext());
            }
            holder = (ViewHolder) convertView.getTag();

            RongIM.Conversation conversation = getItem(position);
            final UserInfo info = userInfoOf(conversation.getTargetId());
            holder.txtName.setText(displayName(conversation.getTargetId(), info));
            holder.txtPortraitUri.setText(info.getPortraitUri() == null ? "" : info.getPortraitUri().toString());
            Message latest = conversation.getLatestMessage();
            holder.txtLatest.setText(latest == null || latest.getContent() == null ? "" : latest.getContent());
            holder.imgPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.getInstance().performUserPortraitClick(v.getContext(), info);
                }
            });
            return convertView;
        }

        private View newRow(Context context) {
            int pad = dp(10);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            ViewHolder holder = new ViewHolder();
            holder.imgPortrait = new ImageView(context);
            holder.imgPortrait.setImageResource(android.R.drawable.ic_menu_myplaces);
            holder.imgPortrait.setContentDescription("头像");
            holder.imgPortrait.setFocusable(false);
            LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            portraitParams.rightMargin = pad;
            row.addView(holder.imgPortrait, portraitParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            holder.txtName = new TextView(context);
            holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.txtName.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(holder.txtName);
            holder.txtPortraitUri = new TextView(context);
            holder.txtPortraitUri.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.txtPortraitUri.setTextColor(Color.GRAY);
            holder.txtPortraitUri.setSingleLine(true);
            texts.addView(holder.txtPortraitUri);
            holder.txtLatest = new TextView(context);
            holder.txtLatest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.txtLatest.setSingleLine(true);
            texts.addView(holder.txtLatest);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.setTag(holder);
            return row;
        }
    }
}
