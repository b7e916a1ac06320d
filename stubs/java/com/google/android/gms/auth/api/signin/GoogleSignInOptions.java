// Stand-in for Google Sign-In options: what the stand-in sign-in screen (internal/SignInHubActivity) returns.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {

    /**
     * This default asks for neither profile nor email, whereas the Play services default asks for
     * the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    final List<String> scopes;
    final String idTokenClientId;
    final String serverClientId;
    final boolean email;
    final boolean profile;

    private GoogleSignInOptions(Builder builder) {
        scopes = new ArrayList<>(builder.scopes);
        idTokenClientId = builder.idTokenClientId;
        serverClientId = builder.serverClientId;
        email = builder.email;
        profile = builder.profile;
    }

    public static final class Builder {
        private final List<String> scopes = new ArrayList<>();
        private String idTokenClientId;
        private String serverClientId;
        private boolean email;
        private boolean profile;

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
            email = options.email;
            profile = options.profile;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Scopes go into a list here, so a scope that is asked for twice is kept twice, while Play
         * services keeps them in a set.
         */
        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope s : scopes) {
                this.scopes.add(s.getScopeUri());
            }
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
