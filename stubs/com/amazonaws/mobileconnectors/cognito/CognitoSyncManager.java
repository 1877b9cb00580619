package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * Stands in for the AWS SDK's CognitoSyncManager (Cognito Sync can't be reached here): the
 * identity's datasets, kept in the app's private preferences "cognito_sync".
 */
public class CognitoSyncManager {

    private final SharedPreferences store;
    private final CognitoCachingCredentialsProvider provider;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        this.store = context.getSharedPreferences("cognito_sync", Context.MODE_PRIVATE);
        this.provider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(store, provider.getIdentityId() + "/" + datasetName + "/");
    }

    public void wipeData() {
        store.edit().clear().commit();
    }
}
