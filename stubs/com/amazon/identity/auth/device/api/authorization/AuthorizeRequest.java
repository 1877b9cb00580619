/*
 * Builder gathers the request context, scopes and user-data flag into package-visible fields that
 * AuthorizationManager.authorize reads directly.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for Login with Amazon's AuthorizeRequest: what authorize() is asked for.
 */
public class AuthorizeRequest {

    final RequestContext requestContext;
    final List<Scope> scopes;
    final boolean returnUserData;

    private AuthorizeRequest(Builder builder) {
        requestContext = builder.requestContext;
        scopes = builder.scopes;
        returnUserData = builder.returnUserData;
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();
        private boolean returnUserData;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder shouldReturnUserData(boolean returnUserData) {
            this.returnUserData = returnUserData;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
