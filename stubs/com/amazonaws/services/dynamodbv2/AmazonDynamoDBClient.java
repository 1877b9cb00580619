package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the AWS SDK's AmazonDynamoDBClient (DynamoDB can't be reached here): the tables,
 * kept in memory for the life of the process; an item is keyed by its hash and range key values.
 */
public class AmazonDynamoDBClient {

    private static final Map<String, Map<List<Object>, Object>> tables = new HashMap<>();

    public AmazonDynamoDBClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public Map<List<Object>, Object> table(String tableName) {
        synchronized (tables) {
            return tables.computeIfAbsent(tableName, name -> new HashMap<>());
        }
    }
}
