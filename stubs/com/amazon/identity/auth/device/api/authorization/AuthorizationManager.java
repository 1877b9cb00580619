package com.amazon.identity.auth.device.api.authorization;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

/**
 * Stands in for Login with Amazon's AuthorizationManager (the sign-in service can't be reached
 * here). authorize() shows the sign-in page over the requesting screen, offering the local user
 * (the "user.name" of this machine): "Sign in" keeps the user and a fresh access token in the app's
 * private preferences "amazon_sign_in" and hands the result on; "Cancel" (or leaving the page)
 * hands on a cancellation. getToken answers the kept token (null when signed out), signOut forgets
 * it.
 */
public class AuthorizationManager {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("amazon_sign_in", Context.MODE_PRIVATE);
    }

    public static void authorize(final AuthorizeRequest request) {
        final String name = System.getProperty("user.name", "user");
        new AlertDialog.Builder(request.requestContext.getActivity())
                .setTitle("Amazon")
                .setMessage("Sign in as " + name + "?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(request, name);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        request.requestContext.deliver(new AuthCancellation());
                    }
                })
                .show();
    }

    private static void signIn(AuthorizeRequest request, String name) {
        SharedPreferences store = store(request.requestContext.getContext());
        SharedPreferences.Editor editor = store.edit();
        if (store.getString("user_id", null) == null) {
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
