package com.amazonaws.mobileconnectors.cognito;

import android.content.SharedPreferences;

/**
 * Stands in for the AWS SDK's Cognito Sync Dataset: key/value records of one identity, kept
 * locally; synchronize() reports them as synced, there being no remote copy here.
 */
public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset);
    }

    private final SharedPreferences store;
    private final String prefix;

    Dataset(SharedPreferences store, String prefix) {
        this.store = store;
        this.prefix = prefix;
    }

    public void put(String key, String value) {
        store.edit().putString(prefix + key, value).commit();
    }

    public void synchronize(SyncCallback callback) {
        callback.onSuccess(this);
    }
}
