/*
 * Feeds a RecyclerView with one row per stored conversation. Each bind reads the unread count from
 * ConversationTable and fills the name, VIP crown, last message and time. When the parent fragment
 * has a context, the bind also loads a round avatar and sets three listeners. An avatar tap opens
 * a large-avatar dialog. A long press confirms deletion of the conversation and its messages, then
 * reloads the list from the database through updateChatList. A row tap asks
 * CreditsManager.checkChat, then opens ChatActivity on success or a buy-more dialog on failure.
 * Each listener reads mChatList at the position captured when the row was bound.
 */
package com.minenor.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.ChatActivity;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.fragments.PrivateChatsFragment;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.UserManager;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.table.ConversationTable;
import com.minenor.sql.table.MessageTable;
import com.minenor.util.ChatWithFriendsViewHolder;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.awesomethings.DrawableAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ChatFriendsListAdapter extends RecyclerView.Adapter<ChatWithFriendsViewHolder> {

    /**
     * The constructor keeps the caller's list without copying it, so updateChatList also
     * changes the caller's list.
     */
    List<Conversation> mChatList = new ArrayList<>();
    /**
     * These table helpers give each bind its unread count, and the long-press delete uses them to
     * remove a conversation and its messages.
     */
    ConversationTable conversationTable = new ConversationTable();
    MessageTable messageTable = new MessageTable();
    private RequestQueue requestQueue;
    private boolean freeToShowDialog = true;
    /**
     * This is a field, not a local, so every bind overwrites it before reading it back.
     */
    private String total_unread;
    private Context context;
    /**
     * Times are shown in 24-hour hour:minute form in the default time zone; a lastUpdate of 90
     * seconds becomes 90000 ms and shows as 00:01 when that zone is UTC.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.UK);
    PrivateChatsFragment parentFragment;

    /**
     * The application context stored here is used only to read the user's own _id from preferences
     * when a row is tapped.
     */
    public ChatFriendsListAdapter(List<Conversation> chatListParam,PrivateChatsFragment parentFragmentParam) {
        mChatList = chatListParam;
        parentFragment = parentFragmentParam;
        context = MyApplication.getContext();

    }

    @Override
    public ChatWithFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes of the item's root are not applied when it is
        // inflated.
        View itemLayoutView = View.inflate(parent.getContext(), R.layout.item_chats, null);
        return new ChatWithFriendsViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ChatWithFriendsViewHolder viewHolder, final int position) {
        total_unread = String.valueOf(conversationTable.getTotalUnRead(mChatList.get(position).getIdConverstion()));
        viewHolder.textViewUserName.setText(mChatList.get(position).getOpponentName());

        // The count is compared as text, so only an exact "0" hides the badge. INVISIBLE keeps the
        // badge's space so the row layout does not shift.
        if (total_unread.equals("0")) {
            viewHolder.hotlist_hoty.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.hotlist_hoty.setText(total_unread);
            viewHolder.hotlist_hoty.setVisibility(View.VISIBLE);
        }

        // vip is held as a string, and "true".equals treats a null value as not VIP.
        if ("true".equals(mChatList.get(position).getVip())) {
            viewHolder.vipCrown.setVisibility(View.VISIBLE);
        } else {
            viewHolder.vipCrown.setVisibility(View.GONE);
        }

        viewHolder.last_msj.setText(mChatList.get(position).getLastmsj());

        Crashlytics.log(Log.DEBUG, "FUCK asda", String.valueOf(mChatList.get(position).getLastUpdate()));
        // lastUpdate is in seconds. Multiplying by 1000L does the product in long, so a value such
        // as 1500000000 does not overflow int on its way to milliseconds.
        viewHolder.timestamp.setText(SIMPLE_DATE_FORMAT.format(mChatList.get(position).getLastUpdate() * 1000L));


        // If the fragment has no context or the holder has no avatar view, this bind loads no
        // avatar and sets no listeners.
        if (parentFragment != null && parentFragment.getContext() != null && viewHolder.imageViewAvatar != null) {
            // The default avatar is shown while the image loads and also if loading fails. The
            // image is cropped to a circle and cached on disk in both its original and transformed
            // forms.
            Glide.with(parentFragment.getContext()).load(mChatList.get(position).getOpponentImage())
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .bitmapTransform(new CropCircleTransformation(parentFragment.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.imageViewAvatar);


            Crashlytics.log(Log.DEBUG, "FUCK HORA DE MOMENTO", String.valueOf(System.currentTimeMillis() / 1000));
            Crashlytics.log(Log.DEBUG, "FUCK  Vencimiento", String.valueOf(System.currentTimeMillis() / 1000));

            // position is captured at bind time, so each of these listeners acts on whichever
            // conversation sits at that index when it fires.
            viewHolder.imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->Friend avatar click pos " + position + "->" + mChatList.get(position).getOpponentName());
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->Friend avatar click pos " + position + "->" + mChatList.get(position).getOpponentId());
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->Friend avatar click pos " + position + "->" + mChatList.get(position).getSelfId());

                    UserBigAvatarDialog bigAvatarDialog = new UserBigAvatarDialog();
                    Bundle args = new Bundle();
                    args.putString("friend_foto", mChatList.get(position).getOpponentImage());
                    args.putString("name_contac", mChatList.get(position).getOpponentName());
                    args.putString("idfriend", mChatList.get(position).getOpponentId());
                    bigAvatarDialog.setArguments(args);
                    // The dialog is shown on the host activity's framework fragment manager, not
                    // the support one.
                    bigAvatarDialog.show(parentFragment.getActivity().getFragmentManager(), "InternalcallDialog");
                }
            });


            viewHolder.friend_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Crashlytics.log(Log.DEBUG, "FUCK", "BORRAR CONVERSA");
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentFragment.getContext());
                    builder.setTitle(parentFragment.getContext().getString(R.string.confirm));
                    builder.setMessage(parentFragment.getContext().getString(R.string.confirm_delete));
                    builder.setIcon(new DrawableAwesome(R.string.fa_trash, 40, R.color.primary, true, false, 0, 0, 0, R.color.primary, parentFragment.getContext()));

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The conversation row is deleted before its messages. If either
                                // delete throws SQLiteException, the exception is only printed, so
                                // the later steps, including the list reload, are skipped.
                                conversationTable.deleteConversation(mChatList.get(position).getIdConverstion());
                                messageTable.deleteConversationMessages(mChatList.get(position).getIdConverstion());
                                // A new ConversationTable is read to get the list as it stands
                                // after the delete; updateChatList then replaces the adapter's
                                // contents and redraws every row.
                                ConversationTable reloadedConversationTable = new ConversationTable();
                                List<Conversation> reloadedConversations = reloadedConversationTable.getConversationsList();
                                updateChatList(reloadedConversations);


                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }


                        }
                    });

                    // Cancel has no action of its own; the dialog simply closes.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });


                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            viewHolder.friend_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user's own _id comes from preferences, with an empty string when it is
                    // unset. The checkChat result arrives through the listener, which decides
                    // between opening the chat and offering more coins.
                    CreditsManager.getInstance().checkChat(PreferencesHelper.readString(context, "_id", ""), mChatList.get(position).getOpponentId(), new CreditsManager.CreditListener() {
                        @Override
                        public void onCheckSuccess(String action) {
                            Intent mIntent = new Intent(parentFragment.getContext(), ChatActivity.class);
                            Crashlytics.log(Log.DEBUG, "FUCK", "ONCLIc");
                            Crashlytics.log(Log.DEBUG, "FUCK conversatio is", mChatList.get(position).getIdConverstion());
                            Bundle mBundle = new Bundle();
                            mBundle.putString("name_contac", mChatList.get(position).getOpponentName());
                            mBundle.putString("id_contac", mChatList.get(position).getOpponentId());
                            mBundle.putString("contac_photo", mChatList.get(position).getOpponentImage());
                            mBundle.putString("vip", mChatList.get(position).getVip());
                            Crashlytics.log(Log.DEBUG, "IS_FRIEND", " ChatFriendListAdapter ---> " + UserManager.getInstance().isFriend(mChatList.get(position).getOpponentId()));
                            // is_friend goes in as its own boolean extra; putExtras then merges
                            // the string bundle into the same intent.
                            mIntent.putExtra("is_friend", UserManager.getInstance().isFriend(mChatList.get(position).getOpponentId()));
                            mIntent.putExtras(mBundle);
                            parentFragment.getContext().startActivity(mIntent);
                        }

                        @Override
                        public void onCheckFailed() {
                            // The chat cost is passed to the dialog as a string.
                            BuyMoreDialog dialog = BuyMoreDialog.newInstance("coinsToChatDialog", BuyMoreDialog.COST_CHAT.toString());
                            dialog.show(parentFragment.getFragmentManager());
                        }

                        @Override
                        public void onConsume(int remaining_credits) {

                        }

                        @Override
                        public void consumeFail() {

                        }
                    });
                }
            });

            Crashlytics.log(Log.VERBOSE, "FUCK", "--->FRIEND LIST AVATAR: " + mChatList.get(position).getOpponentImage());

        }


    }


    @Override
    public int getItemCount() {
        return mChatList.size();
    }

    /**
     * mChatList is cleared and refilled in place rather than replaced, and notifyDataSetChanged
     * then rebinds every visible row.
     */
    public void updateChatList(List<Conversation> newlist) {
        mChatList.clear();
        mChatList.addAll(newlist);
        this.notifyDataSetChanged();
    }
}
