package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for Login with Amazon's AuthCancellation: a sign-in the user cancelled. The local
 * sign-in of these stand-ins has no screen to cancel, so none is ever made.
 */
public class AuthCancellation {
}
