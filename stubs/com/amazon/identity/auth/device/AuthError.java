package com.amazon.identity.auth.device;

/**
 * Stands in for Login with Amazon's AuthError (the LWA SDK is served by no registry): an error of
 * the sign-in service.
 */
public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
