/*
 * Stand-in for the Google AdMob SDK's AdRequest: not the real SDK; an empty request, plus the
 * failure code the stand-in ad service reports.
 */
package com.google.ads;

public class AdRequest {

  /** Why no ad arrived. The stand-in service always answers NO_FILL. */
  public enum ErrorCode {
    /**
     * The SDK has more codes.
     */
    NO_FILL
  }

  public AdRequest() {
  }
}
