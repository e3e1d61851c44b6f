/*
 * Stand-in for the Facebook Android SDK's DialogError: not the real SDK; an error of the sign-in
 * dialog (the stand-in's authorize(...) never raises one by itself).
 */
package com.facebook.android;

public class DialogError extends Exception {

  private static final long serialVersionUID = 1L;

  public DialogError(String message) {
    super(message);
  }
}
