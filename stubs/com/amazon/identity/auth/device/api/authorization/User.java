package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/**
 * Stands in for Login with Amazon's User: the profile of the signed-in user, here the local user
 * that AuthorizationManager signs in.
 */
public class User {

    private final String userId;
    private final String userName;
    private final String userEmail;

    User(String userId, String userName, String userEmail) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.signedInUser(context);
        if (user != null) {
            listener.onSuccess(user);
        } else {
            listener.onError(new AuthError("No user is signed in"));
        }
    }
}
