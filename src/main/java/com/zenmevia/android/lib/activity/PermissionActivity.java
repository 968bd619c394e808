package com.zenmevia.android.lib.activity;

import android.os.Bundle;
import android.view.View;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

import javax.inject.Inject;

/**
 * Says that the app lacks permissions and asks the system for the missing ones of
 * PermissionUtil's required set. Once all are granted it starts the syncs that needed them and
 * closes with RESULT_OK; otherwise it stays.
 */
public class PermissionActivity extends ThemedActivity {

    @Inject
    SyncManager syncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerApp.getApplicationGraph().inject(this);

        setContentView(R.layout.permission_activity);
        initToolbar();

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0: all granted already, else the system asks and answers below
                if (PermissionUtil.checkRequiredPermission(PermissionActivity.this, false, 0) == 0) {
                    onPermissionsGranted();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionUtil.checkRequiredPermissions(this, false)) {
            onPermissionsGranted();
        }
    }

    private void onPermissionsGranted() {
        syncManager.startSyncs(false, false);
        setResult(RESULT_OK);
        finish();
    }
}
