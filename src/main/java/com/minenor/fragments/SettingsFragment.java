/*
 * Shows the settings screen. It inflates the layout, binds the views with ButterKnife, shows the
 * version name and opens the matching screen or dialog for each item. ButterKnife.bind creates
 * SettingsFragment_ViewBinding, which fills the annotated fields and calls the click handlers.
 * That class sets the fields and calls the handlers directly, so their names and package-private
 * access must stay as they are. Other code can show or hide the remove-ads row and the version
 * text through the public visibility methods.
 */
package com.minenor.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.BlockedUsersActivity;
import com.minenor.activities.BuyCreditsActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.ProfileActivity;
import com.minenor.activities.RemoveAdsActivity;
import com.minenor.activities.RouletteFiltersActivity;
import com.minenor.dialogs.DeleteProfileDialog;
import com.minenor.strategies.fragments.BuyCreditsStrategy;
import com.minenor.strategies.fragments.SettingsFragmentStrategy;
import com.minenor.util.PreferencesHelper;

public class SettingsFragment extends Fragment {

	/**
	 * Filled by the binding class during onCreateView. They stay null before that and after
	 * unbind.
	 */
	@BindView(R.id.creditsLayout) LinearLayout creditsLayout;
	@BindView(R.id.signOutbutton) Button closeSessionButton;
	@BindView(R.id.shadowViewRemoveAds) View shadowViewRemoveAds;
	@BindView(R.id.myPublicProfileLayout) LinearLayout myPublicProfileItem;
	@BindView(R.id.rouletteFilters) LinearLayout rouletteFiltersItem;
	@BindView(R.id.blockedUsersLayout) LinearLayout blockedUsersItem;
	@BindView(R.id.shareLayout) LinearLayout shareAppItem;
	@BindView(R.id.delete_profile) TextView deleteProfileForeverItem;
	@BindView(R.id.adsLayout) LinearLayout removeAdsItem;
	@BindView(R.id.versionTextView) TextView versionText;

	private View fragmentView;
	
	@Override
	public void onResume() {
		// The strategy runs before super.onResume.
		SettingsFragmentStrategy.onResume(this);
		super.onResume();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

	    fragmentView = inflater.inflate(R.layout.fragment_settings1, container, false);

        // Must follow the inflate and come before any bound field is used, such as versionText
        // below.
        ButterKnife.bind(this, fragmentView);

		try {
            PackageInfo pInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            String version = pInfo.versionName;
            // Keeps the first space-separated token. For example, "2.3.1 beta" becomes "2.3.1",
            // and a name without spaces is kept whole.
            String versionNumberOnly = version.split(" ")[0];
            versionText.setText(versionNumberOnly);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Buy credits feature
        BuyCreditsStrategy.changeVisibilityBuyCreditsItem(creditsLayout);

		return fragmentView;
	}

	@OnClick(R.id.creditsLayout)
	void toBuyCreditsActivity(){
		Intent buyCreditsActivityIntent = new Intent(getContext(), BuyCreditsActivity.class);
		startActivity(buyCreditsActivityIntent);
	}

	@OnClick(R.id.adsLayout)
	void toRemoveAdsActivity(){
		Intent removeAdsActivityIntent = new Intent(getContext(), RemoveAdsActivity.class);
		startActivity(removeAdsActivityIntent);
	}

	@OnClick(R.id.signOutbutton)
	void closeSession(){
	    LoggedInActivity loggedInActivity = (LoggedInActivity) getActivity();
        // getActivity is null when the fragment is detached, so the logout is skipped then.
        if(loggedInActivity != null) {
            loggedInActivity.logOutOfLollipopNormalCase();
        }

	}

	@OnClick(R.id.delete_profile)
	void deleteProfileForever(){
		showDeleteProfileDialog();
	}

	@OnClick(R.id.blockedUsersLayout)
	void blockedUsers(){
		Intent intent = new Intent(getActivity(),BlockedUsersActivity.class);
		// The logged-in id comes from preference "_id", which is null when absent, and is passed
		// on as an extra.
		String idUsuarioLogueado = PreferencesHelper.readString(getContext(),"_id",null);
		intent.putExtra("ID_USUARIO_LOGUEADO", idUsuarioLogueado);
		startActivity(intent);
	}

	@OnClick(R.id.shareLayout)
	void shareApp(){
		// Plain-text ACTION_SEND with the app name as subject and title, started without a
		// chooser.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, MyApplication.getContext().getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TITLE, MyApplication.getContext().getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, MyApplication.getContext().getString(R.string.share_app_text));
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@OnClick(R.id.rouletteFilters)
	void rouletteFilters(){
		Intent intent = new Intent(getActivity(),RouletteFiltersActivity.class);
		String idUsuarioLogueado = PreferencesHelper.readString(getContext(),"_id",null);
		intent.putExtra("ID_USUARIO_LOGUEADO", idUsuarioLogueado);
		startActivity(intent);
	}

	@OnClick(R.id.myPublicProfileLayout)
	void myPublicProfile(){

		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		String loggedInUserId = PreferencesHelper.readString(getActivity(), "_id", null);
		intent.putExtra("ID_USUARIO_LOGUEADO", loggedInUserId);
		intent.putExtra("PROFILE_TYPE", "public");
		startActivity(intent);
	}

	private void showDeleteProfileDialog(){
		DeleteProfileDialog deleteProfileDialog = new DeleteProfileDialog();
		// Shown through the fragment manager under the tag "tag".
		deleteProfileDialog.show(getFragmentManager(), "tag");
	}

	/**
	 * The remove-ads row and its shadow are toggled together. GONE below also removes their space
	 * from the layout.
	 */
	public void showBecomeVipItem(){
		removeAdsItem.setVisibility(View.VISIBLE);
		shadowViewRemoveAds.setVisibility(View.VISIBLE);
	}

	public void hideBecomeVipItem(){
        removeAdsItem.setVisibility(View.GONE);
        shadowViewRemoveAds.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE hides the version text but keeps its space. Like the other visibility methods, it
     * needs the views to be bound.
     */
    public void hideVersionText() {
		versionText.setVisibility(View.INVISIBLE);
	}
}
