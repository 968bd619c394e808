/*
 * Adds nothing; all of its behaviour comes from the inherited base activity.
 */
package com.zenmevia.android.lib.activity.registration;

public class MsisdnVerifySmsMtActivity extends BaseMsisdnVerifySmsMtActivity {
}
