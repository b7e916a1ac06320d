/*
 * Holds one chat message as a mutable bean, with the Message table and column names that
 * ConversationTable uses in its queries. The read and own flags are stored as text.
 * ConversationTable writes 'true' into isRead and looks for unread rows by matching 'false'.
 */
package com.minenor.sql.model;

public class Message {
    public static final String TABLE = "Message";
    public static final String TAG = Message.class.getSimpleName();
    /**
     * Has the same text as Conversation.KEY_CONVERSATION_ID, the column that joins messages to
     * conversations.
     */
    public static final String KEY_CONVERSATION_ID = "idConverstion";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_UNIXTIME = "unixTime";
    public static final String KEY_ISOWN = "isOwn";
    public static final String KEY_ISREAD = "isRead";

    String idConverstion;
    String message;
    /**
     * getFriendMessagesList sorts on this value in ascending order.
     */
    long unixTime;
    String isOwn;
    String isRead;


    public String getIdConverstion() {
        return idConverstion;
    }

    public void setIdConverstion(String idConverstion) {
        this.idConverstion = idConverstion;
    }

    public String getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(String isOwn) {
        this.isOwn = isOwn;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUnixTime() {
        return unixTime;
    }

    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }
}
