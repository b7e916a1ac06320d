/*
 * Gates credit checks and credit consumption on BillingManagerStrategy.mustConsume(). When it is
 * true, each call starts a background task that reports through a CreditListener. When it is
 * false, the check methods answer the listener at once with success and the consume methods do
 * nothing.
 */
package com.minenor.managers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.strategies.managers.BillingManagerStrategy;
import com.minenor.tasks.CheckChatTask;
import com.minenor.tasks.CheckCreditTask;
import com.minenor.tasks.ConsumeCreditsTask;

import java.util.HashMap;

public class CreditsManager {
    private static CreditsManager instance = null;


    private CreditsManager() { }

    public static CreditsManager getInstance() {
        if (instance == null) {
            instance = new CreditsManager();
        }
        return instance;
    }

    /**
     * Without billing the listener gets onConsume(0) synchronously, so callers must accept a
     * callback before this method returns.
     */
    public void checkAndConsume(String action, CreditListener listener){
        if (BillingManagerStrategy.mustConsume()){
            Crashlytics.log(Log.DEBUG, "USERDATA", "---> SE EJECUTA EL IF EN CHECKANDCONSUME" );
            CheckCreditTask task = new CheckCreditTask(action, listener);
            task.execute();
        } else {
            Crashlytics.log(Log.DEBUG, "USERDATA", "---> SE EJECUTA EL ELSE EN CHECKANDCONSUME" );
            listener.onConsume(0);
        }
    }

    public void checkChat(String user_id, String receiver_id, CreditListener listener) {
        Crashlytics.log(Log.DEBUG, "CHECKCHAT", " ---> user_id: " + user_id + " receiver_id: " + receiver_id);
        if (BillingManagerStrategy.mustConsume()){
            CheckChatTask task = new CheckChatTask( user_id, receiver_id, listener);
            task.execute();
        } else{
            // Without billing this reports the fixed action name "chat".
            listener.onCheckSuccess("chat");
        }

    }

    public void checkCredit(String action, CreditListener listener){
        if (BillingManagerStrategy.mustConsume()){
            // Uses the same task type as checkAndConsume, built with an extra false argument.
            // Without billing, the given action is echoed back through onCheckSuccess.
            CheckCreditTask task = new CheckCreditTask(action, listener, false);
            task.execute();
        } else {
            listener.onCheckSuccess(action);
        }
    }

    /**
     * The consume overloads are fire-and-forget when billing is off: no task runs and no listener
     * is called, so a listener passed to the third overload never hears back in that case.
     */
    public void consume(String action){
        if (BillingManagerStrategy.mustConsume()) {
            ConsumeCreditsTask task = new ConsumeCreditsTask(action, null);
            task.execute();
        }
    }

    public void consume(String action, HashMap<String, Object> params){
        if (BillingManagerStrategy.mustConsume()) {
            ConsumeCreditsTask task = new ConsumeCreditsTask(action, params, null);
            task.execute();
        }
    }

    public void consume(String action, CreditListener listener){
        if (BillingManagerStrategy.mustConsume()) {
            ConsumeCreditsTask task = new ConsumeCreditsTask(action, listener);
            task.execute();
        }
    }

    /**
     * Shared callback contract for the tasks and the direct paths above: the check methods use
     * onCheckSuccess and onCheckFailed, and consumption uses onConsume and consumeFail.
     */
    public interface CreditListener {
        public void onCheckSuccess(String action);
        public void onCheckFailed();
        public void onConsume(int remaining_credits);
        public void consumeFail();
    }

}
