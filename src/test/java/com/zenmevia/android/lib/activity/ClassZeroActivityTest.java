/*
 * Hands a raw class 0 SMS to the flash-message screen with the extras a receiver start carries. It
 * then checks that the dialog shows the decoded text and has the sender's digits in its title, and
 * that confirming the dialog finishes the screen.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenmevia.android.lib.R;


import java.util.HexFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ClassZeroActivityTest extends AppTestBase {

  // a GSM SMS-DELIVER from +4366012345678, data coding 0x10 (class 0), text "Flash message"
  private static final String PDU = "00040D91346610325476F80010520121123456000D4676788E06B5CBF379F85C06";


  @Test
  public void showsTheFlashMessageWithItsSenderAndClosesWithTheDialog() {
    // as SmsReceiverService starts it for a class 0 message
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassZeroActivity.class)
        .putExtra("pdu", HexFormat.of().parseHex(PDU)).putExtra("format", "3gpp")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    // The pdu extra carries bytes, so the hex constant is parsed first; the new-task and
    // multiple-task flags match a start from outside an activity.
    ClassZeroActivity screen = Robolectric.buildActivity(ClassZeroActivity.class, intent).setup().get();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Flash message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    // Only contains is checked, so extra wording or number formatting around the sender's digits
    // in the title is allowed.
    assertTrue(((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString().contains("66012345678"));

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs what the click posted to the main looper before the finishing check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
  }
}
