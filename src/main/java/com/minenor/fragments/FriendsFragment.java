/*
 * Shows one of two child screens, the friends list or the requests list, inside friends_content,
 * and swaps them when the segmented radio control changes. Each swap builds a replace transaction
 * in changefragment. The transaction is committed at once while isVisible is true. Otherwise it is
 * kept in trans with perCommit set, and onResume commits it. onPause clears isVisible and onResume
 * sets it again, so these two flags decide when a swap is applied. The friends list is shown first
 * when the view is created.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 *  Hosts the friends list and the requests list, switched with a segmented control.
 */
public class FriendsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{
    private View myView;
    private ViewPager viewpager;
    private SegmentedGroup segmented2;
    /**
     * Only the latest transaction is held, so a second swap made while paused replaces an earlier
     * uncommitted one.
     */
    FragmentTransaction trans;
    /**
     * Starts true so the first changefragment call, made from onCreateView, commits immediately.
     */
    public boolean isVisible = true;
    /**
     * True only while trans has been built but not yet committed.
     */
    public boolean perCommit = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.fragment_friends, container, false);
        // Clears any pending flag left from an earlier view before the first tab is installed.
        perCommit = false;
        segmented2 = myView.findViewById(R.id.segmented2);
        segmented2.setOnCheckedChangeListener(this);
        changefragment(new FriendsListInternalFragment());
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onCreateView");
        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onViewCreated");
    }

    // Commits right away while visible; otherwise the transaction is kept for onResume.
    public void changefragment(Fragment fragment) {
        trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.friends_content, fragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment HELLO MAN getActivity().isFinishing():"+getActivity().isFinishing());
        // Set before the visibility check so that, when not visible, the flag stays true and
        // onResume picks the transaction up.
        perCommit = true;
        if(isVisible){
            Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment changefragment perCommit");
            perCommit = false;
            // commitAllowingStateLoss does not throw if state was already saved, but such a swap
            // may then be lost on restore.
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onSaveInstanceState ");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onPause ");
        // From here until onResume finishes, changefragment defers its transaction instead of
        // committing it.
        isVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onResume ");
        super.onResume();
        // Commits after super.onResume, when the fragment is active again.
        if(perCommit){
            Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onResume perCommit");
            perCommit = false;
            trans.commit();
        }
        // Set only after the pending commit, so nothing else commits during this step.
        isVisible = true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Drops any deferred transaction; a matching tab id then builds a fresh one, while any
        // other id leaves nothing pending.
        perCommit = false;
        switch (checkedId) {
            case R.id.friends_list_tab_button:
                changefragment(new FriendsListInternalFragment());
                break;
            case R.id.my_requests_tab_button:
                changefragment(new MyRequestsInternalFragment());
                break;
        }
    }



}
