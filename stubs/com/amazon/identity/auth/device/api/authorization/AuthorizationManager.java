package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

/**
 * Stands in for Login with Amazon's AuthorizationManager (the sign-in service can't be reached
 * here). authorize() signs in the local user (the "user.name" of this machine) without a screen and
 * keeps the user and a fresh access token in the app's private preferences "amazon_sign_in";
 * getToken answers that token (null when signed out), signOut forgets it.
 */
public class AuthorizationManager {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("amazon_sign_in", Context.MODE_PRIVATE);
    }

    public static void authorize(AuthorizeRequest request) {
        SharedPreferences store = store(request.requestContext.getContext());
        SharedPreferences.Editor editor = store.edit();
        if (store.getString("user_id", null) == null) {
            String name = System.getProperty("user.name", "user");
            editor.putString("user_id", "amzn1.account." + UUID.randomUUID().toString().replace("-", "").toUpperCase())
                    .putString("user_name", name)
                    .putString("user_email", name + "@localhost");
        }
        editor.putString("access_token", "Atza|" + UUID.randomUUID()).commit();
        User user = request.returnUserData ? signedInUser(request.requestContext.getContext()) : null;
        request.requestContext.deliver(new AuthorizeResult(store.getString("access_token", null), user));
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(store(context).getString("access_token", null), null));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        store(context).edit().remove("access_token").commit();
        listener.onSuccess(null);
    }

    static User signedInUser(Context context) {
        SharedPreferences store = store(context);
        if (store.getString("access_token", null) == null) {
            return null;
        }
        return new User(store.getString("user_id", null), store.getString("user_name", null), store.getString("user_email", null));
    }
}
