/*
 * Stand-in for the Google AdMob SDK's AdSize: not the real SDK; only the banner size.
 */
package com.google.ads;

public final class AdSize {

  public static final AdSize BANNER = new AdSize();

  private AdSize() {
  }
}
