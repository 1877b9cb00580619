package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

/**
 * Stands in for the AWS SDK's DynamoDBMarshaller: turns an attribute value into a string and back.
 */
public interface DynamoDBMarshaller<T> {

    String marshall(T object);

    T unmarshall(Class<T> clazz, String value);
}
