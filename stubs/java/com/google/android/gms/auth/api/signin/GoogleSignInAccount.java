// Stand-in for a signed-in Google account, as the stand-in sign-in screen (internal/SignInHubActivity) returns it.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Unlike the Play services class, this stub has no getIdToken or getDisplayName.
 */
public final class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final Uri photoUrl;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, Uri photoUrl, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
