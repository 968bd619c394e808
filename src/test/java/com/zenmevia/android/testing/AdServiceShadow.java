/*
 * The fields are static and volatile, overwritten on every loadAd, so only the most recent call is
 * kept and a test thread sees a value stored on another thread.
 */
package com.zenmevia.android.testing;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The ad service of the host: the ad library's own loading needs Google Play services and calls
 * Google's ad servers, so here the request an ad view loads is kept for the test, which answers it
 * through the view's listener as the ad service would.
 */
@Implements(value = PublisherAdView.class, isInAndroidSdk = false)
public class AdServiceShadow extends ShadowViewGroup {

  public static volatile PublisherAdView view;

  public static volatile PublisherAdRequest request;

  /**
   * Robolectric injects the real PublisherAdView this shadow stands behind.
   */
  @RealObject
  private PublisherAdView realView;

  @Implementation
  protected void loadAd(PublisherAdRequest adRequest) {
    // The real loadAd is never called, so no ad network request is made. The test gets the view in
    // order to call its listener.
    view = realView;
    request = adRequest;
  }
}
