package com.amazonaws.regions;

/**
 * Stands in for the AWS SDK's Regions (the AWS services can't be reached here): the region a
 * Cognito pool lives in.
 */
public enum Regions {
    US_EAST_1;

    public String getName() {
        return name().toLowerCase().replace('_', '-');
    }
}
