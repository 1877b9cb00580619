/*
 * Ties the DynamoDB mapper's JSON marshaller to TestModelObj without adding behaviour.
 */
package com.belretec.somfy.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.JsonMarshaller;

public class MyJsonMarshaller extends JsonMarshaller<TestModelObj>{
    // Intentionally blank
}
