package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for Login with Amazon's ProfileScope: the user-profile scopes of the sign-in service.
 */
public class ProfileScope extends Scope {

    private ProfileScope(String name) {
        super(name);
    }

    public static Scope profile() {
        return new ProfileScope("profile");
    }

    public static Scope postalCode() {
        return new ProfileScope("postal_code");
    }
}
