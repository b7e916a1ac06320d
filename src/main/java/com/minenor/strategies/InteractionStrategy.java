/*
 * Holds UI behaviour that depends on the build flavor: a click listener that opens a private chat
 * through MosaicManager, and hiding of the video call button.
 */
package com.minenor.strategies;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.managers.MosaicManager;
import com.minenor.strategies.consts.Flavor;

public class InteractionStrategy {

    /**
     * Every flavor reaches the default branch, so the listener always opens the chat with the user
     * details captured here.
     */
    public static View.OnClickListener buildPrivateChatListener(final AppCompatActivity context, final String userName, final String userId, final String userPhoto, final boolean userOnline) {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            default:
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MosaicManager.getInstance().startChatActivity(context, userName, userId, userPhoto, userOnline);
                    }
                };
        }
    }

    private static void reportMakePrivateCall() {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            default:
                break;
        }
    }


    private static void reportMakeMatch() {
    }

    /**
     * Only MEETWO and MEETWO_VIP change the button: a non-null button for a non-friend is set to
     * GONE. Nothing here makes it visible again, so the caller must reset a view that gets reused
     * for a friend.
     */
    public static void enableOrDisableVideoCallButton( ImageView btnVideoCall, boolean isFriend){



        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case FUNSIES:
            case LAMBDA:
                break;
            case MEETWO:
            case MEETWO_VIP:

                if (btnVideoCall !=null && !isFriend) {
                    Crashlytics.log(Log.DEBUG, "HIDING", " ---> ImageView: " + (btnVideoCall != null) + " isOnline: " + !isFriend);
                    btnVideoCall.setVisibility(View.GONE);
                }else{
                    Crashlytics.log(Log.DEBUG, "HIDING", " ---> ImageView: " + (btnVideoCall != null) + " isOnline: " + !isFriend);
                }
                break;
        }




    }
}
