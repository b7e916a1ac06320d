/*
 * A thread that resends private messages queued in preferences as JSON strings. It reads the
 * stored set, parses the messages and orders them by their time field, ascending. It then sends
 * them one by one with a one-second pause before each, and finally replaces the stored set with
 * only the messages that failed. A stored string that does not parse as JSON is left out of both
 * the send list and the rewritten queue, so it is dropped.
 */
package com.minenor.tasks;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNotSendedMsgTask extends Thread{

    private static int WAIT_TIME_TO_SEND = 1000;

    @Override
    public void run() {
        Set<String> msgs_set = PreferencesHelper.getStringArray(MyApplication.getContext(), "not_sended_messages");
        Set<String> msg_not_send = new HashSet<String>();
        // When the read returns null, the loop is skipped and an empty set is written below.
        if(msgs_set!=null){//sortMsg
            ArrayList<JSONObject> msgs_json = sortMsg(msgs_set);
            for (JSONObject msg : msgs_json) {
                try {
                    // An interruption is only printed; the message is still sent, so it cuts a
                    // pause short but does not stop the loop.
                    sleep(WAIT_TIME_TO_SEND);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!enviarMensaje(msg)){
                    msg_not_send.add(msg.toString());
                }
            }
        }
        // Deleting and then writing replaces the whole queue with exactly the failed messages, so
        // a run where every send succeeds leaves an empty set.
        PreferencesHelper.deleteKey(MyApplication.getContext(), "not_sended_messages");
        PreferencesHelper.putStringArray(MyApplication.getContext(), "not_sended_messages", msg_not_send);
    }

    private ArrayList<JSONObject> sortMsg (Set<String> msgs_set){
        ArrayList<JSONObject> msgs =  new ArrayList<JSONObject>();
        for (String m : msgs_set) {
            addMsgToJSONArrayInOrder(msgs , m);
        }
        return msgs;
    }

    /**
     * An insertion sort step: the message goes before the first element with a strictly greater
     * time, otherwise at the end. Example: times [5,9] plus 7 meets 9 at index 1, giving [5,7,9].
     * Equal times keep the set's iteration order, and a missing time reads as 0 and sorts first.
     */
    private void addMsgToJSONArrayInOrder (ArrayList<JSONObject> msgs , String m){
        try {
            JSONObject objToInsert = new JSONObject(m);
            if(!msgs.isEmpty()){//Está vacío el array? No hay nada que ordenar, sólo meterlo
                for (int i=0;i<msgs.size();i++) { //si el tiempo del msg es menor al (i) entonces insertarlo
                    if(msgs.get(i).optLong("time") > objToInsert.optLong("time")){
                        msgs.add(i,objToInsert);
                        Crashlytics.log(Log.DEBUG, "MSGS_LENGHT", msgs.size()+"");
                        return;
                    }
                }
                msgs.add(objToInsert);//es el más reciente, va al final
            }else{
                msgs.add(objToInsert);//si está vacío meter....
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean enviarMensaje(JSONObject msg_json){
        boolean sended = false;
        // Sends the _id and text fields. response is dereferenced, so it must be non-null, and
        // only a success flag that is true counts as sent.
        JSONObject response = RequestManager.getInstance().sendPrivateMessage(msg_json.optString("_id"), msg_json.optString("text"));
        if(response.optBoolean("success")){
           sended = true;
        }
        return sended;
    }


}
