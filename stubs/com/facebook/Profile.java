// Stand-in for the Facebook SDK's Profile (sign-in service): used as a type only; the stand-ins keep no profile.
package com.facebook;

public final class Profile {

    private Profile() {
    }
}
