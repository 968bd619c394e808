/*
 * Replaces the local group list with the server's copy. On error code 0 it deletes every row of
 * the groups sync table, inserts the returned groups, stores the sync time and broadcasts a
 * finished intent limited to this package. Any other code returns false and leaves local data
 * untouched.
 */
package com.zenmevia.android.lib.net.sync;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.provider.GroupsProvider;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.api.domain.group.GroupGetGroupsResponse;

import org.apache.log4j.Logger;

public class GroupsSyncAction extends SyncAction {
  
  private static Logger logger = Logger.getLogger(GroupsSyncAction.class);

  @Override
  public boolean startSync(Intent intent) {
    Context context = App.getContext();
    AccountPreferences prefs = App.getAccountPreferences();

    GroupGetGroupsResponse response = GroupEndpoint.getGroups();

    if (response.getErrorCode() == 0) {
      // Deleting before inserting means groups removed on the server also disappear locally.
      context.getContentResolver().delete(GroupsProvider.GroupsSync.getContentUri(), null, null);
      GroupsUtil.insertGroups(context, response.getGroups());

      prefs.setLastGroupsSyncTime(System.currentTimeMillis());

      if (logger.isDebugEnabled()) logger.debug("send groups sync finished broadcast");
      Intent finishedIntent = new Intent("com.zenmevia.android.lib.INTENT_GROUPS_SYNC_FINISHED");
      finishedIntent.setPackage(context.getPackageName());
      context.sendBroadcast(finishedIntent);

      return true;
    }
    return false;
  }
}
