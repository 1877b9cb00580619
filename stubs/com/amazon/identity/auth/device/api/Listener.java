package com.amazon.identity.auth.device.api;

/**
 * Stands in for Login with Amazon's Listener: the callback of an asynchronous sign-in call.
 */
public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
