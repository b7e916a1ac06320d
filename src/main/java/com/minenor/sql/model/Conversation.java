/*
 * Holds one conversation row as a plain mutable bean, together with the table and column names
 * that ConversationTable uses for its schema, inserts and reads. Each KEY constant names the
 * column for the field with the matching meaning; KEY_LAST_MSJ maps to lastmsj and KEY_OPPONENTURL
 * maps to opponentImage.
 */
package com.minenor.sql.model;

public class Conversation {
    public static final String TABLE = "Conversation";
    public static final String TAG = Conversation.class.getSimpleName();
    /**
     * Message.KEY_CONVERSATION_ID has the same text, and ConversationTable joins the two tables on
     * this column.
     */
    public static final String KEY_CONVERSATION_ID = "idConverstion";
    public static final String KEY_LASTUPDATE = "lastUpdate";
    public static final String KEY_OPPONENTID = "opponentId";
    public static final String KEY_OPPONENTNAME = "opponentName";
    public static final String KEY_OPPONENTURL = "opponentImage";
    public static final String KEY_SELF_ID = "selfId";
    public static final String KEY_LAST_MSJ = "last_msj";
    public static final String KEY_IS_VIP = "vip";

    String idConverstion;
    /**
     * Stored in an INT column, which SQLite keeps as an integer of up to 64 bits, so the long
     * comes back unchanged through getLong.
     */
    long lastUpdate;
    String opponentId;
    String opponentName;
    String opponentImage;
    /**
     * Together with idConverstion this forms the composite primary key, so one conversation id can
     * be stored once for each self id.
     */
    String selfId;
    String lastmsj;
    String vip;


    public String getLastmsj() {
        return lastmsj;
    }

    public void setLastmsj(String lastmsj) {
        this.lastmsj = lastmsj;
    }

    public String getIdConverstion() {
        return idConverstion;
    }

    public void setIdConverstion(String idConverstion) {
        this.idConverstion = idConverstion;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public String getOpponentImage() {
        return opponentImage;
    }

    public void setOpponentImage(String opponentImage) {
        this.opponentImage = opponentImage;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getSelfId() {
        return selfId;
    }

    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
