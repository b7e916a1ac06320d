// Stand-in for a Google OAuth scope.
package com.google.android.gms.common.api;

/**
 * Unlike Play services, this stub defines no equals.
 */
public class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
