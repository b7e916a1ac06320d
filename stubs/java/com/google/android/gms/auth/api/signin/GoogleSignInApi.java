// Stand-in for Google Sign-In: the sign-in intent opens the stand-in sign-in screen (internal/SignInHubActivity),
// which signs in with this machine's sign-in account; its result intent becomes the GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

/**
 * Play services declares this as an interface; here it is a concrete class.
 */
public class GoogleSignInApi {

    static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options == null) {
            options = GoogleSignInOptions.DEFAULT_SIGN_IN;
        }
        // The ID-token client id is not passed on, so no ID token comes back, unlike Play
        // services.
        return new Intent(client.getContext(), SignInHubActivity.class)
                .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, new ArrayList<>(options.scopes))
                .putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(SignInHubActivity.EXTRA_EMAIL, options.email)
                .putExtra(SignInHubActivity.EXTRA_PROFILE, options.profile);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_ID) == null) {
            int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(SignInHubActivity.EXTRA_STATUS, SIGN_IN_CANCELLED);
            return new GoogleSignInResult(null, new Status(code));
        }
        String photo = data.getStringExtra(SignInHubActivity.EXTRA_PHOTO);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
                data.getStringExtra(SignInHubActivity.EXTRA_EMAIL), data.getStringExtra(SignInHubActivity.EXTRA_GIVEN_NAME),
                data.getStringExtra(SignInHubActivity.EXTRA_FAMILY_NAME), photo == null ? null : Uri.parse(photo),
                data.getStringExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(account, new Status(0));
    }

    /** The stand-in keeps no Google session on the device: signing out only answers success. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
