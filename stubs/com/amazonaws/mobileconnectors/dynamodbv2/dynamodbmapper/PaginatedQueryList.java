package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;

/**
 * Stands in for the AWS SDK's PaginatedQueryList: the items a query found, here all in one page.
 */
public class PaginatedQueryList<T> extends ArrayList<T> {
}
