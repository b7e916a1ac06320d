package com.minenor.managers;

import android.database.sqlite.SQLiteException;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.activities.LoggedInActivity;
import com.minenor.sql.table.MessageTable;

public class ChatManager {

    private static final String TAG = ChatManager.class.getSimpleName();
    private static ChatManager instance;

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Number of private messages not read yet, over all conversations.
     */
    public int getUnreadChat() {
        try {
            return new MessageTable().getCountMessages();
        } catch (SQLiteException e) {
            Crashlytics.log(Log.ERROR, TAG, "--->getUnreadChat " + e);
            return 0;
        }
    }

    /**
     * Like MosaicManager.isRefreshRequired: reload while the friends tab (0) is in front or while
     * the list is empty. A null adapter alone does not force it.
     */
    public boolean isRequestRequired(RecyclerView.Adapter adapter) {
        return (LoggedInActivity.INSTANCE != null && LoggedInActivity.INSTANCE.getCurrentItem() == 0)
                || (adapter != null && adapter.getItemCount() == 0);
    }
}
