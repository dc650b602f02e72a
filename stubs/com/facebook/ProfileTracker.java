// Stand-in for the Facebook SDK's ProfileTracker (sign-in service): the stand-ins keep no profile, so no change is ever reported.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /** Nothing is tracked, so there is nothing to stop. */
    public void stopTracking() {
    }
}
