/*
 * Shows a chat as a RecyclerView with one row per message in a list held by reference. Each row
 * has two bubbles. onBindViewHolder shows the first bubble for messages whose sender equals the
 * logged-in user's id and the second bubble for all other messages.
 */
package com.minenor.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.entidades.Message;

import java.util.ArrayList;

public class MyChatAdapter extends RecyclerView.Adapter<MyChatAdapter.ViewHolder> {
    private ArrayList<Message> messages;
    /**
     * Compared with each message's sender to choose the bubble; if it is null, every non-null
     * sender goes to the second bubble.
     */
    private String loggedUserMongoID;


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout globe_1;
        public TextView bodyMessage_1;

        public LinearLayout globe_2;
        public TextView bodyMessage_2;

        public ViewHolder(View v) {
            super(v);
            globe_1 = (LinearLayout) v.findViewById(R.id.globo_1);
            bodyMessage_1 = (TextView) v.findViewById(R.id.textViewBodyMessage_1);

            globe_2 = (LinearLayout) v.findViewById(R.id.globo_2);
            bodyMessage_2 = (TextView) v.findViewById(R.id.textViewBodyMessage_2);
        }
    }

    public MyChatAdapter(String loggedUserMongoID, ArrayList<Message> messages) {
        this.messages = messages;
        this.loggedUserMongoID = loggedUserMongoID;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Crashlytics.log(Log.DEBUG, "FUCK", "--->MyChatAdapter (Roulette) onBindViewHolder");
        Message message;

        // A position past the end of the list leaves the holder as it was.
        if (position < messages.size()) {
            message = messages.get(position);
            String bodyMessage = message.getMensaje();
            String sender = message.getRemitente();
            // A row for a message with a null sender shows neither bubble.
            if (sender != null) {

                // Each branch hides the other bubble, so a reused row never shows both.
                if (sender.equals(loggedUserMongoID)) {
                    holder.bodyMessage_1.setText(bodyMessage);
                    holder.globe_1.setVisibility(View.VISIBLE);
                    holder.globe_2.setVisibility(View.GONE);
                } else {
                    holder.bodyMessage_2.setText(bodyMessage);
                    holder.globe_2.setVisibility(View.VISIBLE);
                    holder.globe_1.setVisibility(View.GONE);
                }
            } else {
                Crashlytics.log(Log.ERROR, "FUCK", "--->MyChatAdapter (Roulette) onBindViewHolder SENDER NULL");
                holder.globe_1.setVisibility(View.GONE);
                holder.globe_2.setVisibility(View.GONE);
            }

        }

    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return (messages != null) ? messages.size() : 0;
    }
}
