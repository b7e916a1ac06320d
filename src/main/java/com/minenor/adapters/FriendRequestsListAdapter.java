/*
 * Binds each pending requester to an item_user row, loads the circular avatar with Glide and opens
 * UserBigAvatarDialog when the avatar is tapped. The accept button runs AddFriendTask with a
 * callback. That callback clears the shared list, resets UserManager's paging and asks the parent
 * fragment for the next page, so the rows are rebuilt from the first page. The list belongs to the
 * caller and is changed in place, so the fragment and the adapter always see the same items.
 */
package com.minenor.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.minenor.R;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.fragments.MyRequestsInternalFragment;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.UserManager;
import com.minenor.tasks.AddFriendTask;
import com.minenor.util.UserListItemWithTrashViewHolder;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * One row per friend request received. The accept button befriends the sender back
 * (addToFriends); the list is then loaded again from the server.
 */
public class FriendRequestsListAdapter extends RecyclerView.Adapter<UserListItemWithTrashViewHolder> {

    /**
     * Shared with parentFragment, which adds the loaded pages to it; it is emptied here after an
     * accept.
     */
    private ArrayList<User> requests;
    private MyRequestsInternalFragment parentFragment;

    public FriendRequestsListAdapter(ArrayList<User> requests, MyRequestsInternalFragment parentFragment) {
        this.requests = requests;
        this.parentFragment = parentFragment;
    }

    @Override
    public UserListItemWithTrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new UserListItemWithTrashViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final UserListItemWithTrashViewHolder viewHolder, int position) {
        final User requester = requests.get(position);

        viewHolder.textViewUserName.setText(requester.getName());
        viewHolder.textViewCountry.setText(requester.getLocation());
        viewHolder.mStatusUser.setImageResource(requester.getOnline() ? R.drawable.online : R.drawable.offline);
        viewHolder.vipCrown.setVisibility(requester.getVip() ? View.VISIBLE : View.GONE);
        // Visibility and enabled state are set on every bind because holders are recycled.
        // Otherwise a button disabled by an earlier tap would stay disabled for a different
        // requester.
        viewHolder.rejectButton.setVisibility(View.GONE);
        viewHolder.acceptButton.setVisibility(View.VISIBLE);
        viewHolder.acceptButton.setEnabled(true);

        // With the fragment detached there is no context for Glide or the dialog, so the row keeps
        // its text but gets no avatar load and no new listeners.
        if (parentFragment.getActivity() == null) return;

        Glide.with(parentFragment.getActivity()).load(requester.getPhoto())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .bitmapTransform(new CropCircleTransformation(parentFragment.getActivity()))
                .into(viewHolder.imageViewAvatar);

        viewHolder.imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again at tap time, because the fragment may have been detached after the
                // row was bound.
                if (parentFragment.getActivity() == null) return;
                UserBigAvatarDialog dialog = new UserBigAvatarDialog();
                Bundle args = new Bundle();
                args.putString("friend_foto", requester.getPhoto());
                args.putString("name_contac", requester.getName());
                args.putString("idfriend", requester.getId());
                args.putString("location", requester.getLocation());
                dialog.setArguments(args);
                dialog.show(parentFragment.getActivity().getFragmentManager(), "InternalcallDialog");
            }
        });

        viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once, so repeated taps cannot start several AddFriendTasks for one
                // request.
                viewHolder.acceptButton.setEnabled(false);
                new AddFriendTask(requester.getId(), parentFragment.getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // Reload from the first page, so the list shows what the server holds now.
                        if (parentFragment.getView() == null) return;
                        // Emptying and notifying first clears stale rows from the screen.
                        // resetPage then makes getNextPage fetch the first page instead of the one
                        // after the last loaded.
                        requests.clear();
                        notifyDataSetChanged();
                        UserManager.getInstance().resetPage();
                        parentFragment.getNextPage();
                    }
                }).execute();
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list passed to the constructor must not be null.
        return requests.size();
    }
}
