package com.dradetra.app.Fragment.Chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dradetra.app.R;

import io.rong.imkit.fragment.ConversationListFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * The chat tab: hosts the chat library's conversation list as a child fragment.
 */
@EFragment(R.layout.fragment_chat)
public class ChatFragment extends Fragment {

    @AfterViews
    protected void initViews() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment stays with this fragment while the tab is detached, so it is added
        // only the first time.
        if (fragmentManager.findFragmentById(R.id.conversation_list) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.conversation_list, new ConversationListFragment())
                    .commit();
        }
    }
}
