/*
 * Holds references to the views of one friend row in a RecyclerView list, looked up once so that
 * binding code can set them without repeated view searches.
 */
package com.minenor.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minenor.R;

public class ChatWithFriendsViewHolder extends RecyclerView.ViewHolder {
    public TextView textViewUserName;
    public ImageView imageViewAvatar;
    public TextView hotlist_hoty;
    public TextView last_msj;
    public RelativeLayout friend_item;
    public TextView timestamp;
    public ImageView vipCrown;

    /**
     * Each field is found by id in the given item layout. An id missing from that layout leaves
     * its field null, which binding code must allow for.
     */
    public ChatWithFriendsViewHolder(View itemLayoutView) {
        super(itemLayoutView);
        textViewUserName = (TextView) itemLayoutView.findViewById(R.id.username_text);
        imageViewAvatar = (ImageView)itemLayoutView.findViewById(R.id.imageview_user_avatar_in_item);
        hotlist_hoty = (TextView) itemLayoutView.findViewById(R.id.hotlist_hoty);
        last_msj = (TextView) itemLayoutView.findViewById(R.id.last_msj);
        friend_item = (RelativeLayout) itemLayoutView.findViewById(R.id.friend_item);
        timestamp = (TextView) itemLayoutView.findViewById(R.id.timestamp);
        vipCrown = (ImageView) itemLayoutView.findViewById(R.id.crown);

    }
}
