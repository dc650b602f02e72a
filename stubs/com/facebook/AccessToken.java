// Stand-in for the Facebook SDK's AccessToken (sign-in service): carries the account that signed in.
package com.facebook;

public final class AccessToken {

    private final String userId;
    private final String name;
    private final String email;

    /**
     * email is null when the account has none or the email permission was not asked for.
     */
    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
