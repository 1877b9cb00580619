/*
 * Callback for the end of a sync, given an Exception argument and a user id.
 */
package com.belretec.somfy.behavior;

public interface AmazonSyncCompleteListener
{
	public void onSyncComplete(Exception ex, String userId);
}
