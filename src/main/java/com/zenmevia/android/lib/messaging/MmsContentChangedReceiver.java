/*
 * Receives content-changed broadcasts and, for each deleted item they name, purges the matching
 * entry from the platform's MMS PDU cache so cached PDUs of deleted messages are dropped.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * purge deleted mms from the pdu cache
 */
public class MmsContentChangedReceiver extends BroadcastReceiver 
{
	public static final String CONTENT_CHANGED = "android.intent.action.CONTENT_CHANGED";
	public static final String DELETED_CONTENTS = "deleted_contents";
	
	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (	intent.getAction().equals(CONTENT_CHANGED) &&
				intent.hasExtra(DELETED_CONTENTS)) {
			List<Uri> deletedUris = new ArrayList<Uri>();
			
			// The extra may hold a single Uri or an array of MMS ids. Each id is turned into a Uri
			// by MessageManager.getMmsUri. Any other type leaves the list empty and nothing is
			// purged.
			Object deleted = intent.getExtras().get(DELETED_CONTENTS);
			if (deleted instanceof Uri) {
				deletedUris.add((Uri) deleted);
			} else if (deleted instanceof long[]) {
				for (long id : (long[]) deleted) {
					deletedUris.add(MessageManager.getMmsUri(id));
				}
			}
			
			for (Uri uri : deletedUris) {
				// remove from cache using reflection
				try {
					// PduCache is reached by reflection. getInstance is static, so the argument
					// passed to invoke is ignored. purge(Uri) is then looked up on the instance's
					// runtime class. Any failure is swallowed separately for each uri.
					Class cls = Class.forName("com.google.android.mms.util.PduCache");
					Method m = cls.getDeclaredMethod("getInstance");
					Object res = m.invoke(cls);
					cls = res.getClass();
					m = cls.getDeclaredMethod("purge", Uri.class);
					m.invoke(res, uri);
				} catch (Exception e) {
					// PduCache not available
				}
			}
		}
	}
}
