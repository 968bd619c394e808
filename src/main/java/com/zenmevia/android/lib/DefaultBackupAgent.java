/*
 * Backup agent that writes and reads no backup data itself and acts only once a restore finishes.
 * It logs the event and passes its application context to App.onRestore, which initialises the app
 * if needed and resets registration and emoji state.
 */
package com.zenmevia.android.lib;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.apache.log4j.Logger;

public class DefaultBackupAgent extends BackupAgent {
	
	private static Logger logger = Logger.getLogger(DefaultBackupAgent.class);

	public DefaultBackupAgent() {
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) {
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) {
	}
	
	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		
		logger.info("application restore finished");
		App.onRestore(getApplicationContext());
	}
}
