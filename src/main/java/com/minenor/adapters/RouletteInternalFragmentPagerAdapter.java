package com.minenor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.minenor.fragments.SpinningLollipopFragment;
import com.minenor.fragments.VideoHolderFragment;

/**
 * Inner pager of the roulette: page 0 the call (VideoHolderFragment), page 1 the waiting screen
 * (SpinningLollipopFragment). Each is created once, so RouletteExternalFragment can cast and reuse
 * what getItem returns.
 */
public class RouletteInternalFragmentPagerAdapter extends FragmentPagerAdapter {

    private VideoHolderFragment videoHolderFragment;
    private SpinningLollipopFragment spinningLollipopFragment;

    public RouletteInternalFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (videoHolderFragment == null) videoHolderFragment = VideoHolderFragment.newInstance(0);
            return videoHolderFragment;
        }
        if (spinningLollipopFragment == null) spinningLollipopFragment = SpinningLollipopFragment.newInstance(1);
        return spinningLollipopFragment;
    }

    /**
     * A page restored by the fragment manager is not built by getItem: keep the one in use.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) videoHolderFragment = (VideoHolderFragment) fragment;
        else spinningLollipopFragment = (SpinningLollipopFragment) fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
