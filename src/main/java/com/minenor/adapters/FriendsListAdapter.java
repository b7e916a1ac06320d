/*
 * Binds each friend to an item_user row showing the name, location, online icon and vip crown, and
 * loads the circular avatar with Glide. A tap on the avatar opens UserBigAvatarDialog with the
 * friend's photo, name, id and location. A tap on the row opens the chat through
 * MosaicManager.startChatActivity. The list is the fragment's own instance, so new items appear
 * after the fragment notifies this adapter.
 */
package com.minenor.adapters;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.minenor.R;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.fragments.FriendsListInternalFragment;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.MosaicManager;
import com.minenor.util.UserListItemWithTrashViewHolder;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * One row per friend (the list is the fragment's own, filled by RequestUsersTasks). A tap opens
 * the chat with that friend after the chat check; the avatar opens it big.
 */
public class FriendsListAdapter extends RecyclerView.Adapter<UserListItemWithTrashViewHolder> {

    /**
     * Stored as given, so it is the same list that the fragment fills.
     */
    private ArrayList<User> friends;
    private FriendsListInternalFragment parentFragment;

    public FriendsListAdapter(ArrayList<User> friends, FriendsListInternalFragment parentFragment) {
        this.friends = friends;
        this.parentFragment = parentFragment;
    }

    @Override
    public UserListItemWithTrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new UserListItemWithTrashViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final UserListItemWithTrashViewHolder viewHolder, int position) {
        final User friend = friends.get(position);

        viewHolder.textViewUserName.setText(friend.getName());
        viewHolder.textViewCountry.setText(friend.getLocation());
        // The icon, crown and button states are set on every bind because recycled holders keep
        // what the previous row showed.
        viewHolder.mStatusUser.setImageResource(friend.getOnline() ? R.drawable.online : R.drawable.offline);
        viewHolder.vipCrown.setVisibility(friend.getVip() ? View.VISIBLE : View.GONE);
        // Friends have nothing to accept or delete here.
        viewHolder.acceptButton.setVisibility(View.GONE);
        viewHolder.deleteButton.setVisibility(View.GONE);

        // A detached fragment has no context, so the row gets text only and no avatar load or new
        // listeners.
        if (parentFragment.getActivity() == null) return;

        Glide.with(parentFragment.getActivity()).load(friend.getPhoto())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .bitmapTransform(new CropCircleTransformation(parentFragment.getActivity()))
                .into(viewHolder.imageViewAvatar);

        viewHolder.imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again when tapped, because the fragment may have been detached after
                // binding.
                if (parentFragment.getActivity() == null) return;
                UserBigAvatarDialog dialog = new UserBigAvatarDialog();
                Bundle args = new Bundle();
                args.putString("friend_foto", friend.getPhoto());
                args.putString("name_contac", friend.getName());
                args.putString("idfriend", friend.getId());
                args.putString("location", friend.getLocation());
                dialog.setArguments(args);
                dialog.show(parentFragment.getActivity().getFragmentManager(), "InternalcallDialog");
            }
        });

        viewHolder.friend_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parentFragment.getActivity() == null) return;
                // The host is cast to AppCompatActivity, so any other host throws
                // ClassCastException here. The online flag passed on is the one captured at bind
                // time.
                MosaicManager.getInstance().startChatActivity((AppCompatActivity) parentFragment.getActivity(),
                        friend.getName(), friend.getId(), friend.getPhoto(), friend.getOnline());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Assumes the list is non-null.
        return friends.size();
    }
}
