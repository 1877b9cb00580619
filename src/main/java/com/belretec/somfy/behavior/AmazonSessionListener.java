/*
 * Callback contract for an Amazon login session: it reports the token with its authorize result,
 * the user profile, and logout completion, each with an Exception argument.
 */
package com.belretec.somfy.behavior;

import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;

public interface AmazonSessionListener
{
	public void onGetAmznSessionToken(AuthorizeResult authorizeResult, String token, Exception ex);
	public void onGetAuthUserProfile(User user, Exception ex);
	public void onUserLogoutComplete(Exception ex);
}
