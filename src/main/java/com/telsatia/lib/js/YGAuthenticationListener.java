package com.telsatia.lib.js;

/**
 * Receives the result of a sign-in (e.g. Facebook connect) from FBSession.
 */
public interface YGAuthenticationListener {

	/**
	 * Sign-in succeeded.
	 * @param token the access token given by the sign-in service
	 */
	public void loginSucceeded(String token);

	/**
	 * Sign-in failed.
	 * @param status status (error) code
	 * @param message error message
	 */
	public void loginFailed(int status, String message);
}
