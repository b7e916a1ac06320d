/*
 * Binds each Message to a MyChatAdapter.ViewHolder inflated from item_chat and shows one of two
 * bubbles per row, chosen by the message's isOwn value.
 */
package com.minenor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minenor.R;
import com.minenor.activities.ChatActivity;
import com.minenor.sql.model.Message;

import java.util.ArrayList;

/**
 * Private chat bubbles, on the item_chat row of the roulette chat: globe_1 for the logged-in
 * user's own messages (isOwn "true"), globe_2 for the friend's.
 */
public class ChatListAdapter extends RecyclerView.Adapter<MyChatAdapter.ViewHolder> {

    private ArrayList<Message> messages;
    private ChatActivity chatActivity;

    /**
     * The list is stored as given, not copied, so the owner's later additions show once the owner
     * notifies the adapter.
     */
    public ChatListAdapter(ArrayList<Message> messages, ChatActivity chatActivity) {
        this.messages = messages;
        this.chatActivity = chatActivity;
    }

    @Override
    public MyChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new MyChatAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyChatAdapter.ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Only the exact string "true" counts as own; null or any other value draws the friend's
        // bubble. Each branch hides the other bubble because recycled holders could still show the
        // previous row's side.
        if ("true".equals(message.getIsOwn())) {
            holder.bodyMessage_1.setText(message.getMessage());
            holder.globe_1.setVisibility(View.VISIBLE);
            holder.globe_2.setVisibility(View.GONE);
        } else {
            holder.bodyMessage_2.setText(message.getMessage());
            holder.globe_2.setVisibility(View.VISIBLE);
            holder.globe_1.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return messages != null ? messages.size() : 0;
    }
}
