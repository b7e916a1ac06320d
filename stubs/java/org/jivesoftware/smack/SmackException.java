// Stands in for Smack's SmackException (the XMPP library under QuickBlox chat); the QuickBlox
// stand-in's chat throws NotConnectedException on a logout without a login.
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("The chat is not connected");
        }
    }
}
