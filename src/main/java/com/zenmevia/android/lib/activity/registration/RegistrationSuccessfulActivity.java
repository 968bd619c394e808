/*
 * Shown after registration, it offers to replace the generated password and then moves on to the
 * product tour or the conversation list. A new password that passes the length check is sent in a
 * background task. On success the account stores it and finishRegistration sets the finished flag.
 * doCreateDevice acts only while that flag is set and clears it, so device creation, the welcome
 * message and the review-dialog time happen once, from showProductTour or else from onDestroy.
 * Holding the show view reveals the password, and releasing it or scrolling masks it again.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.activity.ProductTourActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.user.UserChangePasswordResponse;

public class RegistrationSuccessfulActivity extends ToolbarActivity implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnScrollChangedListener {
    
    /**
     * Days from the play_store_dialog_wait_days resource converted to milliseconds; 3 days gives 3
     * × 86,400,000 = 259,200,000. A value of 0 or less makes doCreateDevice store a review-dialog
     * time of 0.
     */
    private static final long REVIEW_DIALOG_INTERVAL = App.getContext().getResources().getInteger(R.integer.play_store_dialog_wait_days) * 24 * 60 * 60 * 1000;
    
    private TextView show;
    private EditText editTextPassword;
    private View scrollView;
    private View changeView;
    private Button ok;    
    /**
     * Set by finishRegistration and consumed by doCreateDevice, so device creation runs at most
     * once per finishRegistration call.
     */
    private boolean finished = false;

    /**
     * Sends the new password in the background. On success it drops the auth token, stores the
     * password in the account manager and finishes registration. On error a dialog shows the error
     * code and the screen stays open so the user can try again.
     */
    private void changePassword() {
        
        final ProgressDialog passwordChangingDialog = ProgressDialog.show(RegistrationSuccessfulActivity.this, 
                null, getString(R.string.progress_password_changing_text), true);
        
        // The text is read on the UI thread before the task starts, since doInBackground must not
        // touch views.
        final String passwordNew = editTextPassword.getText().toString();
        
        AsyncTask<Void, Void, UserChangePasswordResponse> userChangePasswordTask = new AsyncTask<Void, Void, UserChangePasswordResponse>() {
            
            @Override
            protected UserChangePasswordResponse doInBackground(Void... params) {
                return UserEndpoint.changePassword(passwordNew);
            }
            
            @Override
            protected void onPostExecute(UserChangePasswordResponse response) {
                passwordChangingDialog.dismiss();
                
                if (response.getErrorCode() == 0) {
                    // user needs to re-login
                    App.getApiAuthHandler().invalidateAuthToken();
                    
                    App.getAccountManager().setPassword(passwordNew);
                    
                    Toast.makeText(RegistrationSuccessfulActivity.this, R.string.info_password_changed_text, Toast.LENGTH_SHORT).show();
                    finishRegistration();
                } else {
                    AlertUtil.showDialog(RegistrationSuccessfulActivity.this, response.getErrorCode(), R.string.alert_password_change_title, false);
                }
            }
            
        };
        userChangePasswordTask.execute();
    }
    
    /**
     * Accepts any password of 4 or more characters; a shorter one, including an empty field, shows
     * the format alert and blocks the request. The upper bound comes from the length filter set in
     * onCreate.
     */
    private boolean checkInput() {
        
        if (editTextPassword.getText().toString().length() < 4) {
            AlertDialog.Builder dialog = AlertUtil.createThemedDialog(this, R.string.alert_registration_title,
                    R.string.alert_password_format_wrong_text, true, false);
            dialog.setPositiveButton(this.getResources().getString(R.string.button_ok_text), null);
            dialog.show();
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Runs only while finished is set and clears it first, so the calls from showProductTour and
     * onDestroy produce a single device creation. The welcome message is inserted once per account
     * preferences, and the review-dialog time is set only together with it: now plus the interval,
     * or 0 when the interval is not positive.
     */
    private void doCreateDevice() {
        if (finished) {
            finished = false;
            
            CreateDeviceActivity.createDevice(this, true);
            
            // insert welcome message
            AccountPreferences accountPreferences = App.getAccountPreferences();
            if (!accountPreferences.isWelcomeMessageInserted()) {
                MessageManager.insertWelcomeMessage(this);
                accountPreferences.setWelcomeMessageInserted(true);
                
                accountPreferences.setReviewDialogDisplayTime(REVIEW_DIALOG_INTERVAL > 0 ? System.currentTimeMillis() + REVIEW_DIALOG_INTERVAL : 0);
            }
        }
    }

    private void finishRegistration() {
        App.getAccountPreferences().setPasswordChangeNecessary(false);
     
        finished = true;
        // The tour is shown only when the product_tour_page_ids array has entries and no last-seen
        // time above 0 is stored, with 0 as the default.
        boolean showProductTour = getResources().getIntArray(R.array.product_tour_page_ids).length > 0;

        if (showProductTour && App.getAccountPreferences().getProductTourLastSeenTime(0) <= 0) {
            showProductTour();
        } else {
            showConversationList();
        }
    }
    
    private void hidePassword() {
        
        // Reverts only what showPassword set: the input type is compared to the bare
        // no-suggestions value, so an already masked field is left alone. The cursor is put back
        // at the end after the switch.
        if (editTextPassword.getText() != null && editTextPassword.getInputType() == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editTextPassword.setSelection(editTextPassword.getText().length());
        }
        
    }
    
    /**
     * Opens the conversation list with two boolean extras set and FLAG_ACTIVITY_SINGLE_TOP, so an
     * instance already on top receives the intent instead of a new one being created, then closes
     * this screen.
     */
    private void showConversationList() {
        Intent intent = App.getIntentConversationList(this);
        intent.putExtra("open_evernote_settings", true);
        intent.putExtra("no_device_create", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    
        finish();
    }
    
    /**
     * Acts only while the preference flag is set. If the plugin package is installed it opens the
     * preferences screen on that plugin's settings, clearing activities above it. The flag is
     * cleared whether or not the package was found.
     */
    public static void showEvernoteSettings(Context context) {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        if (accountPreferences.isShowEvernoteSettings()) {
            boolean evernoteInstalled = false;
            try {
                // getApplicationInfo throws when the package is not installed, so the catch is
                // what handles the absent case.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.zenmevia.android.sms.plugin.evernote", 0);
                evernoteInstalled = applicationInfo != null;
            } catch (Exception e) {
                evernoteInstalled = false;
            }
            if (evernoteInstalled) {
                Intent intent = new Intent(context, PreferencesActivity.class);
                intent.putExtra("open_evernote_settings", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            
            accountPreferences.setShowEvernoteSettings(false);
        }
    }
    
    private void showPassword() {
        
        // Only a non-empty field is unmasked; switching to the bare no-suggestions type drops the
        // password variation, and the selection is moved back to the end.
        if (editTextPassword.getText() != null && editTextPassword.getText().length() > 0) {
            editTextPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editTextPassword.setSelection(editTextPassword.getText().length());
        }
        
    }
    
    /**
     * Starts the tour for a result under request code 1 and, without waiting for it, runs
     * doCreateDevice while finished is still set.
     */
    private void showProductTour() {
        Intent intent = new Intent(this, ProductTourActivity.class);
        intent.putExtra("from_registration", true);
        startActivityForResult(intent, 1);
    
        doCreateDevice();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        // Any return from the tour, whatever its result code, continues to the conversation list.
        if (requestCode == 1) {
            showConversationList();
        }
    }

    @Override
    public void onClick(View view) {
        
        // Only the OK button triggers the change; clicks on other views registered here do
        // nothing.
        if (view.equals(ok)) {
            if (checkInput()) {
                changePassword();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.registration_successful_activity);
        initToolbar(false);
        getToolbar().setLogo(com.zenmevia.android.lib.R.drawable.logo);
        
        App.getAccountPreferences();
        
        scrollView = findViewById(R.id.scroll);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        
        Intent intent = getIntent();
        
        changeView = findViewById(R.id.changeView);
        
        show = (TextView) findViewById(R.id.show);
        show.setOnTouchListener(this);
        show.setOnClickListener(this);
            
        int passwordLength = getResources().getInteger(R.integer.password_max_length);
		
        editTextPassword = (EditText)findViewById(R.id.passwordNew);
        // The length filter caps input at password_max_length, so checkInput only has to enforce
        // the minimum.
        editTextPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(passwordLength)});
        
        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
        
        // When the caller asks to hide the password change, the whole change section is removed
        // from the layout.
        if (intent.getBooleanExtra("hide_password_change", false)) {
            changeView.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Fallback for device creation when the tour path did not already run it; otherwise the
        // finished flag makes this call do nothing.
        doCreateDevice();
    }
    
    @Override
    public void onScrollChanged() {
        // Any scroll masks a revealed password again.
        hidePassword();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        
        // Pressing the show view reveals the password and releasing it hides it again. Returning
        // true for both consumes the events, and other actions are left to the view.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPassword();
                return true;
            case MotionEvent.ACTION_UP:
                hidePassword();
                return true;
            default:
                return false;
        }
    }
}
