/*
 * Shows an in-call text chat over a translucent black backdrop, with the opponent's name and
 * circular photo in the header. Messages live in an in-memory list owned by the fragment;
 * writeRouletteChatMessage appends to it, refreshes MyChatAdapter and schedules a scroll to the
 * end. The send button sends the trimmed text through QBManager and then records it locally under
 * the logged-in user's id, so the user's own messages appear without waiting for the other side.
 * The host activity must be a LoggedInActivity.
 */
package com.minenor.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.adapters.MyChatAdapter;
import com.minenor.entidades.Message;
import com.minenor.managers.QBManager;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

//CHAT DIALOG FRAGMENT

public class RoulleteChatDialogFragment extends DialogFragment {


    /**
     * Filled only by the two-argument constructor; an instance built with the no-argument
     * constructor has both null.
     */
    String opponentName;
    String urlOpponentPhoto;

    /**
     * The layout this instance inflated.
     */
    View view;
    Button bSend;
    EditText etMessage;

    TextView tvOpponentName;
    ImageView ivOpponentPhoto;


    public RecyclerView mChatRecyclerView;
    public RecyclerView.Adapter mChatAdapter;
    public RecyclerView.LayoutManager mChatLayoutManager;

    private ArrayList<Message> messages = new ArrayList<>();


    /**
     * Android recreates fragments through the public no-argument constructor, so it has to stay.
     */
    public RoulleteChatDialogFragment() {
    }

    /**
     * Opponent data comes through this constructor rather than fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public RoulleteChatDialogFragment(String opponentName, String urlFoto) {
        this.opponentName = opponentName;
        urlOpponentPhoto = urlFoto;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.dialog_chat, container, false);

        //NO TITLE
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        //CHANGE TRANSPARENCY
        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 130 out of 255 makes the black backdrop roughly half opaque.
        d.setAlpha(130);
        getDialog().getWindow().setBackgroundDrawable(d);

        //HIDE KEYBOARD BY DEFAULT
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        etMessage = (EditText) view.findViewById(R.id.etMensaje);
        bSend = (Button) view.findViewById(R.id.bSend); //SEND BUTTON
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent while detached or when the trimmed text is empty; for example, "
                // " is ignored and " hi " goes out as "hi".
                if (getActivity() != null)
                    if (!etMessage.getText().toString().trim().isEmpty()) {

                        String mensaje = etMessage.getText().toString().trim();
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->Enviando mensaje chat ruleta:["+mensaje+"]");
                        //Resetea EditText
                        etMessage.setText("");

                        //Envia el mensaje al oponente
                        QBManager.getInstance().sendMessageRoulette("sendMessage", mensaje);

                        //MONGO LOGED USER ID
                        String messageSenderMongoID = ((LoggedInActivity) getActivity()).getLoggedUserMongoID();
                        // The sender id is the logged-in user's own id, which is what puts the
                        // sent text into the local history.
                        writeRouletteChatMessage(messageSenderMongoID, mensaje);



                    }
            }
        });




        mChatRecyclerView = (RecyclerView) view.findViewById(R.id.chat_recycler);
        mChatRecyclerView.setHasFixedSize(true);
        //LayoutManager
        mChatLayoutManager = new LinearLayoutManager(getActivity());
        mChatRecyclerView.setLayoutManager(mChatLayoutManager);
        //Adapter
        mChatAdapter = new MyChatAdapter(((LoggedInActivity) getActivity()).getLoggedUserMongoID(), messages);
        mChatRecyclerView.setAdapter(mChatAdapter);

        tvOpponentName=(TextView)view.findViewById(R.id.tvChatName);
        tvOpponentName.setText(opponentName);

        ivOpponentPhoto = (ImageView) view.findViewById(R.id.ivChatPicture);

        //CHAT FOTO LOAD

        Crashlytics.log(Log.DEBUG, "FUCK", "--->chat urlfoto-> "+urlOpponentPhoto);
        // The default avatar shows while loading and also when loading fails, and the loaded image
        // is cropped to a circle.
        if (getActivity() != null)
            Glide.with(getActivity())
                    .load(urlOpponentPhoto)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .into(ivOpponentPhoto);





        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //Update chat
        mChatAdapter.notifyDataSetChanged();
        cursorAtTheEnd();

    }



    /**
     * The message is always stored, but the adapter refresh and scroll happen only while attached;
     * otherwise it first appears at the next onViewCreated.
     */
    public void writeRouletteChatMessage(String messageSenderMongoID, String messageString) {


        messages.add(new Message(messageSenderMongoID, messageString));

        if (getActivity() != null) {

            if (messages != null) {
                mChatAdapter.notifyDataSetChanged();
                cursorAtTheEnd();
            }
        }

    }

    public void cursorAtTheEnd(){
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {

                // Guards against running before the RecyclerView exists or when there is nothing
                // to scroll to.
                if (mChatRecyclerView!=null && messages!=null && !messages.isEmpty()) {
                    mChatRecyclerView.smoothScrollToPosition(messages.size());
                }
            }
        };
        // The 20 ms delay moves the scroll to a later message-loop pass, after the adapter change
        // notified just before it.
        handler.postDelayed(runnable, 20);
    }


}
