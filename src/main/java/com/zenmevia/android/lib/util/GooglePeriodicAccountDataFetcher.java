package com.zenmevia.android.lib.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.a_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.d_2;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.g_2;
import com.google.android.gms.common.api.m_2;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;

public class GooglePeriodicAccountDataFetcher {

  private Context context;
  /**
   * Days converted to milliseconds, for example 7 × 86,400,000 = 604,800,000. The product is
   * computed in int, so large day counts overflow before the widening to long.
   */
  private static final long FETCH_INTERVAL = App.getContext().getResources().getInteger(R.integer.google_account_fetcher_wait_days) * 24 * 60 * 60 * 1000;


  private GooglePeriodicAccountDataFetcher(Context context) {
    this.context = context;
  }

  /**
   * Does nothing until the stored next-fetch time has passed; the default of 0 means a fetch
   * happens right away.
   */
  public static void fetchDataIfNecessary(Context context, OnDataFetchedCallback callback) {

    long nextCheckTime = App.getAccountPreferences().getGoogleAccountNextFetchDataTime();
    if (System.currentTimeMillis() > nextCheckTime) {
      GooglePeriodicAccountDataFetcher fetcher = new GooglePeriodicAccountDataFetcher(context);
      fetcher.handleFetch(callback);
    }
  }

  private void handleFetch(final OnDataFetchedCallback callback) {
    GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.q)
        .b()
        .a();

    final f_2 googleApiClient = new f_2.a_2(context)
        .b(a_2.g, gso)
        .e();
    googleApiClient.r(new f_2.b_2() {

      @Override
      public void onConnected(Bundle connectionHint) {
        final g_2<d_2> pendingResult = a_2.j.c(googleApiClient);
        // A result that is already done is handled straight away; otherwise the callback waits.
        // The client is disconnected before the result is processed in both cases.
        if (pendingResult.b()) {
          googleApiClient.f();
          handleFetchResult(callback, pendingResult.a());
        } else {
          pendingResult.setResultCallback(new m_2<d_2>() {

            @Override
            public void onResult(d_2 signInResult) {
              googleApiClient.f();
              handleFetchResult(callback, signInResult);
            }
          });
        }
      }

      @Override
      public void onConnectionSuspended(int cause) {
      }
    });
    googleApiClient.d();
  }

  /**
   * Stores any change to name or image URL. A new URL deletes the cached avatar so it is
   * downloaded again. The next check time is set only after a successful sign-in that has an
   * account.
   */
  private void handleFetchResult(OnDataFetchedCallback callback, d_2 signInResult) {
    if (signInResult.c()) {
      GoogleSignInAccount acct = signInResult.a();
      if (acct != null) {
        boolean changed = false;

        AccountPreferences accountPreferences = App.getAccountPreferences();

        if (TextUtils.equals(accountPreferences.getGoogleAccountPersonRealname(), acct.d()) == false) {
          accountPreferences.setGoogleAccountPersonRealname(acct.d());
          changed = true;
        }

        String imageUrl = null;
        if (acct.j() != null) {
          imageUrl = acct.j().toString();
        }

        if (TextUtils.equals(accountPreferences.getGoogleAccountImageUrl(), imageUrl) == false) {
          accountPreferences.setGoogleAccountImageUrl(imageUrl);
          changed = true;

          // delete image from filesystem
          GoogleAccountImageHelper.deleteGoogleAccountImage(context);
        }

        setNextCheckTime();

        // Listeners are told only when something changed.
        if (callback != null && changed) {
          callback.onPeriodicGoogleDataRefresh();
        }
      }
    }
  }

  private static void setNextCheckTime() {
    AccountPreferences accountPreferences = App.getAccountPreferences();
    // A zero or negative interval never moves the next check time forward, so every call fetches
    // again.
    if (FETCH_INTERVAL > 0) {
      accountPreferences.setGoogleAccountNextFetchDataTime(System.currentTimeMillis() + FETCH_INTERVAL);
    }
  }

  public interface OnDataFetchedCallback {
    void onPeriodicGoogleDataRefresh();
  }
}
