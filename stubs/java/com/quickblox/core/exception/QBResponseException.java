// Stands in for QuickBlox's QBResponseException: a request the QuickBlox stand-in server refused
// (its HTTP status) or that did not reach it (status 0).
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
