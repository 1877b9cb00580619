package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for Login with Amazon's AuthorizeResult: the access token of a sign-in and, when asked
 * for, its user. The token is null when nobody is signed in.
 */
public class AuthorizeResult {

    private final String accessToken;
    private final User user;

    AuthorizeResult(String accessToken, User user) {
        this.accessToken = accessToken;
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }
}
