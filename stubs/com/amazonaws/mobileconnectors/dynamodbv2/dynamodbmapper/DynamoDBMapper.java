/*
 * Keeps items in the client's in-memory tables, not DynamoDB, keyed by their annotated hash and
 * range key getters.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stands in for the AWS SDK's DynamoDBMapper: saves, deletes and queries annotated items in the
 * client's tables (table from @DynamoDBTable, key from the @DynamoDBHashKey/@DynamoDBRangeKey
 * getters).
 */
public class DynamoDBMapper {

    private final AmazonDynamoDBClient client;

    public DynamoDBMapper(AmazonDynamoDBClient client) {
        this.client = client;
    }

    public void save(Object item) {
        Map<List<Object>, Object> table = table(item.getClass());
        synchronized (table) {
            table.put(key(item), item);
        }
    }

    public void batchSave(List<?> items) {
        for (Object item : items) {
            save(item);
        }
    }

    public void batchDelete(List<?> items) {
        for (Object item : items) {
            Map<List<Object>, Object> table = table(item.getClass());
            synchronized (table) {
                table.remove(key(item));
            }
        }
    }

    public <T> PaginatedQueryList<T> query(Class<T> clazz, DynamoDBQueryExpression<T> queryExpression) {
        Object hashKey = key(queryExpression.getHashKeyValues()).get(0);
        PaginatedQueryList<T> found = new PaginatedQueryList<>();
        Map<List<Object>, Object> table = table(clazz);
        synchronized (table) {
            // Found items come in HashMap order, unlike the SDK, which returns them sorted by
            // range key.
            for (Map.Entry<List<Object>, Object> item : table.entrySet()) {
                if (Objects.equals(item.getKey().get(0), hashKey)) {
                    found.add(clazz.cast(item.getValue()));
                }
            }
        }
        return found;
    }

    private Map<List<Object>, Object> table(Class<?> clazz) {
        return client.table(clazz.getAnnotation(DynamoDBTable.class).tableName());
    }

    private static List<Object> key(Object item) {
        return Arrays.asList(getter(item, DynamoDBHashKey.class), getter(item, DynamoDBRangeKey.class));
    }

    private static Object getter(Object item, Class<? extends Annotation> annotation) {
        try {
            for (Method method : item.getClass().getMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    return method.invoke(item);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
