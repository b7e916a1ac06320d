// Stand-in for the Facebook profile. The sign-in stand-in keeps no profile (the app reads the user through the
// Graph request), so ProfileTracker never reports a change.
package com.facebook;

public final class Profile {
}
