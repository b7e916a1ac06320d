/*
 * RecyclerView holder for a user row that looks up the row's avatar, crown, name, country, status
 * and action views once. The adapter then reads and binds the public fields directly.
 */
package com.minenor.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minenor.R;

public class UserListItemWithTrashViewHolder extends RecyclerView.ViewHolder {

	public ImageView imageViewAvatar;
	public ImageView vipCrown;
	public TextView textViewUserName;
	public TextView textViewCountry;
	public ImageView acceptButton;
	public ImageView rejectButton;
	public ImageView mStatusUser;
	public RelativeLayout friend_item;

	public ImageView deleteButton;

	public UserListItemWithTrashViewHolder(View itemLayoutView) {
		super(itemLayoutView);
		textViewUserName = (TextView) itemLayoutView.findViewById(R.id.textview_user_name_in_item);
		textViewCountry = (TextView) itemLayoutView.findViewById(R.id.textview_country_name_in_item);
		imageViewAvatar = (ImageView) itemLayoutView.findViewById(R.id.imageview_user_avatar_in_item);
		acceptButton = (ImageView) itemLayoutView.findViewById(R.id.accept_button_in_item);
		// rejectButton and deleteButton are both looked up by R.id.deleteButton, so they refer to
		// the same view and share any listener or visibility set on either one.
		rejectButton = (ImageView) itemLayoutView.findViewById(R.id.deleteButton);
		mStatusUser = (ImageView) itemLayoutView.findViewById(R.id.statusUsers);
		deleteButton = (ImageView) itemLayoutView.findViewById(R.id.deleteButton);
		// Any id the inflated row layout lacks leaves its field null, so adapters binding other
		// layouts must check before use.
		friend_item = (RelativeLayout) itemLayoutView.findViewById(R.id.friend_item);
		vipCrown = (ImageView) itemLayoutView.findViewById(R.id.crown);

	}
}
