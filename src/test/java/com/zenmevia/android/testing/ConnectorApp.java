/*
 * Plays an installed websms connector inside the test process. It makes itself findable by
 * registering a resolve entry for UPDATE and a receiver for UPDATE and its package's RUN_SEND
 * action. An UPDATE is answered with INFO carrying its spec, a send command is recorded in
 * `commands` and accepted, and report() later broadcasts the result of a recorded command.
 */
package com.zenmevia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * A websms connector app installed on the phone: it answers the program's query (UPDATE) with
 * its description (INFO), takes the program's send commands, and reports each command's result
 * (INFO again, with its status flags).
 */
public final class ConnectorApp extends BroadcastReceiver {

  private static final String UPDATE = "de.ub0r.android.websms.connector.UPDATE";
  private static final String INFO = "de.ub0r.android.websms.connector.INFO";

  /**
   * The send commands received so far, in arrival order, for the test to inspect or pass to
   * report().
   */
  public final List<Intent> commands = new ArrayList<>();
  private final Bundle spec = new Bundle();
  private final Application app = RuntimeEnvironment.getApplication();

  public ConnectorApp(String packageName, String name, short status) {
    Bundle subConnector = new Bundle();
    subConnector.putString("sub_connector_id", name);
    subConnector.putString("sub_connector_name", name);
    spec.putString("connector_package", packageName);
    spec.putString("connector_name", name);
    spec.putShort("connector_status", status);
    // Exactly one sub-connector, whose id and name are both the connector's name.
    spec.putParcelableArrayList("connector_sub_connectors", new ArrayList<>(List.of(subConnector)));
    ResolveInfo receiver = new ResolveInfo();
    receiver.activityInfo = new ActivityInfo();
    receiver.activityInfo.packageName = packageName;
    receiver.activityInfo.name = packageName + ".Connector";
    // The program finds connectors by querying the package manager for UPDATE receivers, so
    // without this entry the connector would not be listed.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(UPDATE), receiver);
    IntentFilter filter = new IntentFilter(UPDATE);
    filter.addAction(packageName + ".RUN_SEND");
    // Registered at run time for UPDATE and for its own package's RUN_SEND action. Any intent that
    // is not UPDATE is therefore a send command.
    app.registerReceiver(this, filter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (UPDATE.equals(intent.getAction())) {
      // The reply is a new INFO broadcast with the spec under "connector", not a result on the
      // incoming broadcast.
      context.sendBroadcast(new Intent(INFO).putExtra("connector", spec));
    } else {
      commands.add(intent);
      // The result code reaches the sender only when the command was sent as an ordered broadcast.
      setResultCode(Activity.RESULT_OK);
    }
  }

  public void report(Intent command, short status) {
    // The result spec is read from the command intent and gets the status bits added. Spec and
    // command are then both written into one INFO intent.
    ConnectorSpec result = new ConnectorSpec(command);
    result.addStatus(status);
    app.sendBroadcast(result.setToIntent(new ConnectorCommand(command).setToIntent(new Intent(INFO))));
    // Idling runs the program's INFO receiver before report() returns, so the test can assert on
    // the outcome right away.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
