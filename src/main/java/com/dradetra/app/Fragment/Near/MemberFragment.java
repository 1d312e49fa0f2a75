/*
 * Hosts three pages in a ViewPager, in a fixed order kept in pageList: the member list built with
 * 0, the one built with 1, and the response list. MemberFragmentAdapter serves those instances
 * and, when the pager instantiates a page, writes the fragment it gets back into the list and the
 * three fields. Selecting a page tells MainActivity_ which action bar to show, and selecting the
 * third page reloads responses. A result for request code 100 replaces the first list's search
 * parameter and reloads it.
 */
package com.dradetra.app.Fragment.Near;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.dradetra.app.API.Paramter.SearchMemberParameter;
import com.dradetra.app.MainActivity_;
import com.dradetra.app.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_member)
public class MemberFragment extends Fragment {
    @ViewById(R.id.viewPager)
    ViewPager mViewPager;
    private List<Fragment> pageList;
    MemberFragmentAdapter adapter;
    protected MemberListFragment_ mNormalList, mStarList;
    protected AskResponseFragment_ mResponse;

    public MemberListFragment_ getmNormalList(){
        return mNormalList;
    }

    public List<Fragment> getPageList(){
        return pageList;
    }

    public ViewPager getViewPager(){
        return mViewPager;
    }

    @AfterViews
    void initView(){
        // The argument 0 or 1 is what distinguishes the two member lists; the list built with 0 is
        // the one that search results reload.
        mNormalList = MemberListFragment_.newInstance(0);
        mStarList = MemberListFragment_.newInstance(1);
        mResponse = new AskResponseFragment_();
        pageList = new ArrayList<Fragment>();
        pageList.add(mNormalList);
        pageList.add(mStarList);
        pageList.add(mResponse);

        adapter = new MemberFragmentAdapter(this.getChildFragmentManager(), pageList, this.getActivity());
        mViewPager.setAdapter(adapter);
        // A limit of 3 covers both neighbours of any page among the three, so all three fragments
        // stay alive while the user swipes.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 2 is the response page, which reloads from offset 0 every time it is
                // selected.
                if (position == 2){
                    ((AskResponseFragment_) pageList.get(position)).loadData(true);
                }
                // The cast requires this fragment to be hosted by MainActivity_, whose action bar
                // is set for the selected index.
                MainActivity_ mainActivity = (MainActivity_)getActivity();
                mainActivity.setNearActionBar(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public class MemberFragmentAdapter extends FragmentPagerAdapter{

        private Context context;
        private List<Fragment> pageList ;

        public MemberFragmentAdapter(FragmentManager fm, List<Fragment> pageList, Context c) {
            super(fm);
            context = c;
            this.pageList = pageList;
        }

        /**
         * Returns the prebuilt instances. After a re-creation the manager shows the fragments it
         * restored instead, so instantiateItem points the list and the references at those.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = pageList.get(position);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pageList.set(position, fragment);
            // The casts depend on the fixed order set up in initView: two member lists first, then
            // the response list.
            mNormalList = (MemberListFragment_) pageList.get(0);
            mStarList = (MemberListFragment_) pageList.get(1);
            mResponse = (AskResponseFragment_) pageList.get(2);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageList.size();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of 999, or no data (the Back key), is treated as canceled, and nothing reloads.
        if (resultCode == 999 || data == null){ //canceled

        }
        else{
            if (requestCode == 100){
                // The extra replaces the whole parameter object, so the new search starts from the
                // values the caller sent.
                mNormalList.parameter = (SearchMemberParameter)data.getSerializableExtra("SearchValue");
                mNormalList.loadData(true);
            }
        }
    }
}
