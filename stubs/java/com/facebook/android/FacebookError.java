/*
 * Stand-in for the Facebook Android SDK's FacebookError: not the real SDK; an error reported by
 * the sign-in / Graph service stand-in.
 */
package com.facebook.android;

/**
 * Checked here; the SDK's FacebookError is unchecked.
 */
public class FacebookError extends Exception {

  private static final long serialVersionUID = 1L;

  private final int mErrorCode;

  public FacebookError(String message, int code) {
    super(message);
    mErrorCode = code;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
