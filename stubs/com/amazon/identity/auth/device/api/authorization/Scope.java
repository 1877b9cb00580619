package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for Login with Amazon's Scope: a named permission asked of the sign-in service.
 */
public class Scope {

    final String name;

    Scope(String name) {
        this.name = name;
    }
}
