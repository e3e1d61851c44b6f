/*
 * Stand-in for the Google AdMob SDK's AdView: not the real SDK; an empty layout that never shows
 * an ad. The ad service it stands for has nothing to give: loadAd(...) reports
 * AdRequest.ErrorCode.NO_FILL to the listener's onFailedToReceiveAd, at once, on the caller's
 * thread.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

  private AdListener mAdListener = null;

  public AdView(Activity activity, AdSize adSize, String adUnitId) {
    // adSize and adUnitId are ignored; the SDK uses them.
    super(activity);
  }

  /** Lets a layout file declare the view. */
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAdListener(AdListener listener) {
    mAdListener = listener;
  }

  public void loadAd(AdRequest request) {
    AdListener listener = mAdListener;
    if (listener != null) {
      listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }
  }

  /** Nothing is ever loading. */
  public void stopLoading() {
  }
}
