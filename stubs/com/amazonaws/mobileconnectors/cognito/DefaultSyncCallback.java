package com.amazonaws.mobileconnectors.cognito;

/**
 * Stands in for the AWS SDK's DefaultSyncCallback: a sync callback that does nothing.
 */
public class DefaultSyncCallback implements Dataset.SyncCallback {

    @Override
    public void onSuccess(Dataset dataset) {
    }
}
