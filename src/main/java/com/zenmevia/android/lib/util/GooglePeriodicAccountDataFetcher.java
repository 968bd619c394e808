/*
 * Refreshes the Google account display name and photo URL stored in account preferences, at most
 * once per fetch interval. fetchDataIfNecessary continues only after the stored next-fetch time
 * has passed. It then builds a GoogleApiClient, signs in silently once connected, disconnects, and
 * compares the returned values with the stored ones. A changed value is saved, a changed photo URL
 * also deletes the cached avatar, the next-fetch time moves forward by FETCH_INTERVAL, and the
 * callback fires only if something changed. A failed sign-in or a null account leaves the
 * next-fetch time untouched, so the next call tries again.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;

public class GooglePeriodicAccountDataFetcher {

  private Context context;
  /**
   * Converts the day count from resources into milliseconds once, when the class is loaded. For
   * example, 7 days gives 7 * 86,400,000 = 604,800,000 ms.
   */
  private static final long FETCH_INTERVAL = App.getContext().getResources().getInteger(R.integer.google_account_fetcher_wait_days) * 24 * 60 * 60 * 1000;


  private GooglePeriodicAccountDataFetcher(Context context) {
    this.context = context;
  }

  public static void fetchDataIfNecessary(Context context, OnDataFetchedCallback callback) {

    long nextCheckTime = App.getAccountPreferences().getGoogleAccountNextFetchDataTime();
    if (System.currentTimeMillis() > nextCheckTime) {
      GooglePeriodicAccountDataFetcher fetcher = new GooglePeriodicAccountDataFetcher(context);
      fetcher.handleFetch(callback);
    }
  }

  private void handleFetch(final OnDataFetchedCallback callback) {
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build();

    final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();
    googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

      @Override
      public void onConnected(Bundle connectionHint) {
        final OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        // silentSignIn can already hold a result, which is then handled synchronously; otherwise a
        // result callback delivers it later. The client is disconnected on both paths before the
        // result is handled.
        if (pendingResult.isDone()) {
          googleApiClient.disconnect();
          handleFetchResult(callback, pendingResult.get());
        } else {
          pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {

            @Override
            public void onResult(GoogleSignInResult signInResult) {
              googleApiClient.disconnect();
              handleFetchResult(callback, signInResult);
            }
          });
        }
      }

      @Override
      public void onConnectionSuspended(int cause) {
      }
    });
    googleApiClient.connect();
  }

  private void handleFetchResult(OnDataFetchedCallback callback, GoogleSignInResult signInResult) {
    if (signInResult.isSuccess()) {
      GoogleSignInAccount acct = signInResult.getSignInAccount();
      if (acct != null) {
        boolean changed = false;

        AccountPreferences accountPreferences = App.getAccountPreferences();

        // TextUtils.equals counts two nulls as equal, so a missing name that was already stored as
        // null is not a change.
        if (TextUtils.equals(accountPreferences.getGoogleAccountPersonRealname(), acct.getDisplayName()) == false) {
          accountPreferences.setGoogleAccountPersonRealname(acct.getDisplayName());
          changed = true;
        }

        // A missing photo URL is stored as null, so losing a photo counts as a change and removes
        // the cached avatar.
        String imageUrl = null;
        if (acct.getPhotoUrl() != null) {
          imageUrl = acct.getPhotoUrl().toString();
        }

        if (TextUtils.equals(accountPreferences.getGoogleAccountImageUrl(), imageUrl) == false) {
          accountPreferences.setGoogleAccountImageUrl(imageUrl);
          changed = true;

          // delete image from filesystem
          GoogleAccountImageHelper.deleteGoogleAccountImage(context);
        }

        // Advanced only after a successful sign-in that returned an account, and advanced even
        // when nothing changed.
        setNextCheckTime();

        if (callback != null && changed) {
          callback.onPeriodicGoogleDataRefresh();
        }
      }
    }
  }

  private static void setNextCheckTime() {
    AccountPreferences accountPreferences = App.getAccountPreferences();
    // With an interval of 0 or less the stored time is never advanced, so every call fetches
    // again.
    if (FETCH_INTERVAL > 0) {
      accountPreferences.setGoogleAccountNextFetchDataTime(System.currentTimeMillis() + FETCH_INTERVAL);
    }
  }

  public interface OnDataFetchedCallback {
    void onPeriodicGoogleDataRefresh();
  }
}
