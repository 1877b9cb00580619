package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

/**
 * Stands in for Login with Amazon's RequestContext: ties authorize() to a screen. The result goes
 * to the registered listener on the main thread; one that arrives before a listener is registered
 * waits for onResume().
 */
public class RequestContext {

    private final Fragment fragment;
    private AuthorizeListener listener;
    private AuthorizeResult pending;

    private RequestContext(Fragment fragment) {
        this.fragment = fragment;
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext(fragment);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        if (pending != null && listener != null) {
            AuthorizeResult result = pending;
            pending = null;
            listener.onSuccess(result);
        }
    }

    public Context getContext() {
        return fragment.requireContext().getApplicationContext();
    }

    public void deliver(final AuthorizeResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pending = result;
                onResume();
            }
        });
    }
}
