package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the AWS SDK's CognitoCachingCredentialsProvider (Cognito can't be reached here):
 * gives this app an identity id of the pool ("region:uuid"), made once and cached in the app's
 * private preferences "cognito_identity" until clear().
 */
public class CognitoCachingCredentialsProvider {

    private final SharedPreferences cache;
    private final String identityPoolId;
    private final Regions region;
    private Map<String, String> logins = new HashMap<>();

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.cache = context.getSharedPreferences("cognito_identity", Context.MODE_PRIVATE);
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    /** The sign-ins (provider name to token) the identity is linked with. */
    public void setLogins(Map<String, String> logins) {
        this.logins = logins;
    }

    public void refresh() {
        getIdentityId();
    }

    public String getIdentityId() {
        String identityId = cache.getString(identityPoolId, null);
        if (identityId == null) {
            identityId = region.getName() + ":" + UUID.randomUUID();
            cache.edit().putString(identityPoolId, identityId).commit();
        }
        return identityId;
    }

    public void clear() {
        logins = new HashMap<>();
        cache.edit().remove(identityPoolId).commit();
    }
}
