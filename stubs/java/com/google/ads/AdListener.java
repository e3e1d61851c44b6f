/*
 * Stand-in for the Google AdMob SDK's AdListener: not the real SDK; the stand-in AdView only ever
 * calls onFailedToReceiveAd.
 */
package com.google.ads;

public interface AdListener {
  void onReceiveAd(Ad ad);

  void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

  void onPresentScreen(Ad ad);

  void onDismissScreen(Ad ad);

  void onLeaveApplication(Ad ad);
}
