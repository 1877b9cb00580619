package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

/**
 * Stands in for Login with Amazon's RequestContext: ties authorize() to a screen. The outcome (a
 * result or a cancellation) goes to the registered listener on the main thread; one that arrives
 * before a listener is registered waits for onResume().
 */
public class RequestContext {

    private final Fragment fragment;
    private AuthorizeListener listener;
    private Object pending;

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
            Object outcome = pending;
            pending = null;
            if (outcome instanceof AuthCancellation) {
                listener.onCancel((AuthCancellation) outcome);
            } else {
                listener.onSuccess((AuthorizeResult) outcome);
            }
        }
    }

    public Context getContext() {
        return fragment.requireContext().getApplicationContext();
    }

    /** The screen the sign-in page shows over. */
    public Activity getActivity() {
        return fragment.requireActivity();
    }

    /** Hands on the outcome of authorize(): an AuthorizeResult or an AuthCancellation. */
    public void deliver(final Object outcome) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pending = outcome;
                onResume();
            }
        });
    }
}
