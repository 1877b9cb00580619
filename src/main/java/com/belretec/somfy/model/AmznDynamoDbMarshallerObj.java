/*
 * Registers with the DynamoDB mapper as a marshaller for Object values; as written, both marshall
 * and unmarshall return null for any input.
 */
package com.belretec.somfy.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMarshaller;

public class AmznDynamoDbMarshallerObj implements DynamoDBMarshaller<Object> {

	public AmznDynamoDbMarshallerObj() {
	}

	@Override
	public String marshall(Object object) {
	
		
		return null;
	}

	@Override
	public Object unmarshall(Class<Object> clazz, String value) {
		
		return null;
	}

}
