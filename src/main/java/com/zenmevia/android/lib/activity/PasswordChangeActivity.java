package com.zenmevia.android.lib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.api.domain.user.UserChangePasswordResponse;

/**
 * Sets a new account password, typed twice, on the server and stores it for the next login.
 */
public class PasswordChangeActivity extends ThemedActivity implements View.OnClickListener {

    private EditText passwordNew1;
    private EditText passwordNew2;
    private Button ok;

    private void changePassword() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_password_changing_text), true);

        final String passwordNew = passwordNew1.getText().toString();

        new AsyncTask<Void, Void, UserChangePasswordResponse>() {

            @Override
            protected UserChangePasswordResponse doInBackground(Void... params) {
                return UserEndpoint.changePassword(passwordNew);
            }

            @Override
            protected void onPostExecute(UserChangePasswordResponse response) {
                progressDialog.dismiss();

                // The stored token belongs to the old password, so it is dropped and the new
                // password is saved.
                if (response.getErrorCode() == 0) {
                    App.getApiAuthHandler().invalidateAuthToken();
                    App.getAccountManager().setPassword(passwordNew);

                    Toast.makeText(PasswordChangeActivity.this, R.string.info_password_changed_text, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    AlertUtil.showDialog(PasswordChangeActivity.this, response.getErrorCode(), R.string.alert_password_change_title, false);
                }
            }
        }.execute();
    }

    /**
     * The same minimum length as at registration; the maximum is set by the input filters.
     */
    private boolean checkInput() {
        int message = 0;
        if (passwordNew1.getText().toString().length() < 4) {
            message = R.string.alert_password_format_wrong_text;
        } else if (!passwordNew1.getText().toString().equals(passwordNew2.getText().toString())) {
            message = R.string.alert_password_new_not_match_text;
        }

        if (message != 0) {
            AlertDialog.Builder dialog = AlertUtil.createThemedDialog(this, R.string.alert_password_change_title, message, true, false);
            dialog.setPositiveButton(R.string.button_ok_text, null);
            dialog.show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.equals(ok) && checkInput()) {
            changePassword();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_change_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.alert_password_change_title);

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length)) };
        passwordNew1 = (EditText) findViewById(R.id.password_new1);
        passwordNew1.setFilters(filters);
        passwordNew2 = (EditText) findViewById(R.id.password_new2);
        passwordNew2.setFilters(filters);

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
