// Stand-in for an Account Kit error.
package com.facebook.accountkit;

public final class AccountKitError {

    /**
     * Only three types; the SDK adds INTERNAL_ERROR, INITIALIZATION_ERROR and others.
     */
    public enum Type {
        NETWORK_CONNECTION_ERROR("The sign-in server could not be reached"),
        SERVER_ERROR("The sign-in server refused the login"),
        LOGIN_INVALIDATED("No account is signed in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "AccountKitError " + errorType + ": " + errorType.getMessage();
    }
}
