package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.lib.dialog.AutoDeleteWarningDialog;
import com.zenmevia.android.lib.dialog.ContainerDialog;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.dialog.FeedbackDialog;
import com.zenmevia.android.lib.dialog.MassDeletionDetectedDialog;
import com.zenmevia.android.lib.util.CrmMessagePreferences;

/**
 * An invisible screen that shows one of the container dialogs, so that code without an activity
 * (syncs, push events) can show them; it closes with the dialog.
 */
public class DialogContainerActivity extends Activity {

    public enum DialogType {
        CRM_MESSAGE, FEEDBACK, MASS_DELETION, AUTO_DELETE
    }

    /**
     * The bundle, which may be null, is handed to the dialog.
     */
    public static void showDialog(Context context, DialogType type, Bundle bundle) {
        Intent intent = new Intent(context, DialogContainerActivity.class);
        intent.putExtra("dialog_type", type);
        intent.putExtra("dialog_bundle", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContainerDialog dialog;
        switch ((DialogType) getIntent().getSerializableExtra("dialog_type")) {
            case CRM_MESSAGE:
                // the stored message that CrmMessageDialog.checkCrmEvent chose to show
                dialog = new CrmMessageDialog(this, CrmMessagePreferences.getMessage(this));
                break;
            case FEEDBACK:
                dialog = new FeedbackDialog(this);
                break;
            case MASS_DELETION:
                dialog = new MassDeletionDetectedDialog(this);
                break;
            default:
                dialog = new AutoDeleteWarningDialog(this);
                break;
        }
        dialog.setBundle(getIntent().getBundleExtra("dialog_bundle"));
        dialog.setOnCloseListener(new ContainerDialog.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        dialog.show();
    }
}
