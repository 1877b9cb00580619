package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

/**
 * Stands in for the AWS SDK's DynamoDBQueryExpression: a query for the items sharing the hash key
 * of an example item.
 */
public class DynamoDBQueryExpression<T> {

    private T hashKeyValues;
    private boolean consistentRead;

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression<T> withConsistentRead(boolean consistentRead) {
        this.consistentRead = consistentRead;
        return this;
    }

    T getHashKeyValues() {
        return hashKeyValues;
    }
}
