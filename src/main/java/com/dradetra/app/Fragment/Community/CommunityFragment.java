/*
 * Hosts the community screen as a four-page ViewPager with a TabLayout above it. After the views
 * are bound, initViews creates the four page fragments, hands them to TabAdapter and sets that
 * adapter on the pager. The tab strip is wired up later in a Runnable posted to the tab view. From
 * then on, each tab selection tells the host activity which page is showing and moves the pager to
 * that page.
 */
package com.dradetra.app.Fragment.Community;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dradetra.app.MainActivity;
import com.dradetra.app.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_community)
public class CommunityFragment extends Fragment {

    @ViewById(R.id.pager)
    protected ViewPager mPager;
    @ViewById(R.id.tabs)
    protected TabLayout mTabs;

    protected MainActivity mActivity;
    protected TabAdapter mAdapter;
    protected List<Fragment> dataSource;


    @AfterViews
    protected void initViews() {
        // The host must be MainActivity, or this cast throws ClassCastException. The tab listener
        // below relies on this reference.
        mActivity = (MainActivity) getActivity();

        // The underscore classes are the AndroidAnnotations subclasses, which carry the injected
        // views and the @AfterViews calls. Plain instances of the base classes would never bind
        // their layouts.
        DiaryFragment_ diaryFragment = new DiaryFragment_();
        SupplyFragment_ supplyFragment = new SupplyFragment_();
        PartyFragment_ partyFragment = new PartyFragment_();
        WeiboFragment_ weiboFragment = new WeiboFragment_();

        // The order of the adds sets the page order. It must match tabTitles in TabAdapter, so
        // index 0 is "情感驿站" and index 3 is "碎碎念".
        dataSource = new ArrayList<>();
        dataSource.add(diaryFragment);
        dataSource.add(supplyFragment);
        dataSource.add(partyFragment);
        dataSource.add(weiboFragment);

        // The child fragment manager is used because these pages live inside this fragment rather
        // than directly in the activity.
        mAdapter = new TabAdapter(getChildFragmentManager(), dataSource);
        // With four pages, a limit of 4 keeps all of them alive. Switching tabs therefore never
        // destroys a page or makes it reload.
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(mAdapter);

        mTabs.post(new Runnable() {
            @Override
            public void run() {
                mTabs.setupWithViewPager(mPager);
                // This listener moves the pager itself, so one tap both updates the action bar and
                // changes the page.
                mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Passes the position (0 to 3) to the activity before the page changes.
                        mActivity.setCommuityActionBar(tab.getPosition());
                        mPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }
        });
    }

    /**
     * Serves pages straight from the shared list and titles from a fixed array indexed by the same
     * position.
     */
    public class TabAdapter extends FragmentPagerAdapter {

        private String[] tabTitles = {"情感驿站", "唯爱赶集", "活动专区", "碎碎念"};
        List<Fragment> fragments;

        public TabAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count is fixed rather than taken from the list. The list must hold at least four
            // fragments, or getItem throws for the missing positions.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
