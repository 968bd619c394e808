/*
 * Starts DialogContainerActivity through showDialog with MASS_DELETION and a null argument, and
 * builds the recorded start. It checks that a MassDeletionDetectedDialog is showing and that
 * dismissing it finishes the host.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;

import com.zenmevia.android.lib.dialog.MassDeletionDetectedDialog;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DialogContainerActivityTest extends AppTestBase {

  @Test
  public void showsTheDialogTheSyncAsksForAndClosesWithIt() {
    Application app = RuntimeEnvironment.getApplication();
    // as MessageSyncAction does on a mass deletion
    DialogContainerActivity.showDialog(app, DialogContainerActivity.DialogType.MASS_DELETION, null);
    // showDialog only records an activity start, so the host is built from that intent.
    DialogContainerActivity host = Robolectric.buildActivity(DialogContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof MassDeletionDetectedDialog);
    assertTrue(dialog.isShowing());

    // The dialog is dismissed directly rather than through a button, so the host must finish on
    // dismissal itself.
    dialog.dismiss();
    assertTrue(host.isFinishing());
  }
}
