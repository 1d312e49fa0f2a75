/*
 * Shows only the fragment_topic layout; it loads no data and handles no events.
 */
package com.dradetra.app.Fragment.Community;

import android.support.v4.app.Fragment;

import com.dradetra.app.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_topic)
public class TopicFragment extends Fragment {

}
