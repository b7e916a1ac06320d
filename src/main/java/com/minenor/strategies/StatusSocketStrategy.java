/*
 * Keeps this user's online presence on the server through one shared socket.io socket. Init
 * creates the socket on first use and connects. The connect listener then sends the stored "_id"
 * under the "userID" event, while the disconnect and timeout listeners reconnect as long as a
 * callable activity is visible. Going offline is just a disconnect. XRAY, FUNSIES and LAMBDA skip
 * both entry points. All listeners share the static socket and the timeout counter.
 */
package com.minenor.strategies;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.PreferencesHelper;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusSocketStrategy {




    /**
     * Shared socket, null until the first init. It is reused by later inits, so its listeners are
     * registered only once.
     */
    private static Socket onlineStatusSocket = null;
    /**
     * Number of consecutive connect timeouts, reset to 0 on a successful connect.
     */
    private static int connectTryCount =0;

    /**
     * Init the status socket. Is used to keep this user's online state updated.
     *
     * @param context : some context
     */
    public static void initOnlineStatusSocketStrategy(final Context context) {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case XRAY:
            case FUNSIES:
            case LAMBDA:
                break;
            default: {
               initOnlineStatusSocket(context);
                break;
            }
        }
    }


    /**
     * Set this user offline. We do this by disconnecting from the status socket.
     */
    public static void setSocketToOfflineStatusStrategy() {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case XRAY:
            case FUNSIES:
            case LAMBDA:
                break;
            default: {
                setSocketToOfflineStatus();
                break;
            }
        }
    }

    /**
     * SOCKET_TAG is also the key passed to isCallableActivityVisible.
     */
    private static final String SOCKET_TAG = "STATUS_SOCKET";
    private static final String TAG = "APP";

    /**
     * Creates the status socket, used to keep this user's online status updated.
     *
     * @param context : some context
     * @throws URISyntaxException : if the socket URL is invalid
     */
    private static void createOnlineStatusSocket(final Context context) throws URISyntaxException {
        // IO.socket only builds the client and throws URISyntaxException for a bad URL; the
        // connection starts with a later connect().
        onlineStatusSocket = IO.socket("https://api.service.example/app");


        onlineStatusSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject obj = new JSONObject();
                    // Sends the saved user id so the server can tie this connection to the user.
                    obj.put("_id", PreferencesHelper.readString(context, "_id", ""));
                    onlineStatusSocket.emit("userID", obj);
                    Crashlytics.log(Log.DEBUG, TAG,"--->i'm Online!");

                    Crashlytics.log(Log.DEBUG, SOCKET_TAG, "CONECTADO");
                    // The reset gives each new connection the full 10 timeout retries.
                    connectTryCount=0;
                } catch (JSONException e) {
                    Crashlytics.log(Log.DEBUG, SOCKET_TAG, "EXCEPTION ON EMIT CONNECT");
                    Crashlytics.log(Log.DEBUG, TAG,"--->initOnlineStatusSocket: " + e.getLocalizedMessage());
                }
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Crashlytics.log(Log.DEBUG, SOCKET_TAG, "DESCONECTADO");

                // An explicit offline disconnect also fires this listener. The socket stays
                // offline only when no callable activity is visible.
                if (MyApplication.getInstance().isCallableActivityVisible(SOCKET_TAG)){
                    if (onlineStatusSocket !=null) {
                        onlineStatusSocket.connect();
                        Crashlytics.log(Log.DEBUG, SOCKET_TAG, "TRATANDO RECONECTAR");
                    }
                }
            }
        }).on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The count goes up before the check: timeouts 1 to 9 retry, and on the 10th the
                // count is 10, so retrying stops until a connect resets it.
                connectTryCount++;
                Crashlytics.log(Log.DEBUG, SOCKET_TAG, "SOCKET TIMEOUT");
                if (MyApplication.getInstance().isCallableActivityVisible(SOCKET_TAG)){
                    if (onlineStatusSocket !=null && connectTryCount<10) {
                        onlineStatusSocket.connect();
                        Crashlytics.log(Log.DEBUG, SOCKET_TAG, "TRATANDO RECONECTAR");
                    }
                }
            }
        });
    }

    private static void setSocketToOfflineStatus() {
        // Only a connected socket is disconnected. The instance is kept, so the next init
        // reconnects it with the same listeners.
        if (onlineStatusSocket != null && onlineStatusSocket.connected()) {
            onlineStatusSocket.disconnect();
            Crashlytics.log(Log.DEBUG, SOCKET_TAG, "DESCONECTANDO");

        }
        Crashlytics.log(Log.DEBUG, TAG,"--->i'm Offline Now!");
    }

    private static void initOnlineStatusSocket(final Context context){



        try {
            //Create the status socket on first use
            if (onlineStatusSocket == null) {
               createOnlineStatusSocket(context);

            }

            // Runs on every init, including after an offline disconnect, and reuses the existing
            // socket.
            onlineStatusSocket.connect();


        } catch (URISyntaxException e) {
            Crashlytics.log(Log.DEBUG, TAG, "--->initOnlineStatusSocket: " + e.getLocalizedMessage());
        }catch (Exception ex){
            Crashlytics.log(Log.DEBUG, TAG,"--->initOnlineStatusSocket: " + ex.getLocalizedMessage());
            try {
                onlineStatusSocket = null;
                createOnlineStatusSocket(context);
                onlineStatusSocket.connect();
            } catch (Exception e) {
              //do nothing
            }
        }
    }
}
