package com.minenor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen, in the order addFrag was called. The tabs show icons only (set by
 * LoggedInActivityStrategy), so pages have no title.
 */
public class MainThreeTabsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();

    public MainThreeTabsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Returns the fragment added at this position, the same instance every time.
     */
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFrag(Fragment fragment) {
        mFragmentList.add(fragment);
    }
}
