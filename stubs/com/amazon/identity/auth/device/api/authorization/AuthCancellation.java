package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for Login with Amazon's AuthCancellation: a sign-in the user cancelled (left the
 * sign-in page without signing in).
 */
public class AuthCancellation {

    AuthCancellation() {
    }
}
