package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.google.gson.Gson;

/**
 * Stands in for the AWS SDK's JsonMarshaller: stores an attribute value as JSON.
 */
public class JsonMarshaller<T> implements DynamoDBMarshaller<T> {

    private static final Gson gson = new Gson();

    @Override
    public String marshall(T object) {
        return gson.toJson(object);
    }

    @Override
    public T unmarshall(Class<T> clazz, String value) {
        return gson.fromJson(value, clazz);
    }
}
