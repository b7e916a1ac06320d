package com.minenor.strategies.managers;

import com.minenor.MyApplication;
import com.minenor.strategies.consts.Flavor;

import io.socket.client.Socket;

/**
 * Pairing socket events that only some flavors listen to.
 */
public class QBManagerStrategy {

    /**
     * Called after the common pairing events are set. No flavor has events of its own yet.
     */
    public static void addFlavorSocketEvents(Socket roulettePairingSocket) {
        Flavor flavor = MyApplication.getFlavor();
        switch (flavor) {
            default:
                break;
        }
    }
}
