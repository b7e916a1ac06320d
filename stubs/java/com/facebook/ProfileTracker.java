// Stand-in for Facebook's profile tracker: the stand-in SDK keeps no profile (see Profile), so there is
// never a change to report.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
