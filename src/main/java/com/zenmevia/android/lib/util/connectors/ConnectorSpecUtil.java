package com.zenmevia.android.lib.util.connectors;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.Lock;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds installed WebSMS connectors by broadcasting UPDATE and collecting their info replies.
 * Queries run one at a time.
 */
public class ConnectorSpecUtil {
    public static final String SMS_CONNECTOR_PNAME = "de.ub0r.android.websms";
    
    /**
     * The same value as Intent.FLAG_INCLUDE_STOPPED_PACKAGES, written as a number so it can be
     * used on older SDKs.
     */
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;

    private static final int RECEIVE_TIMEOUT = 10000;
    
    // List of received SMS connectors
    private static final List<ConnectorSpec> specs = new ArrayList<ConnectorSpec>();
    
    private static final List<String> expectedPackages = new ArrayList<String>();
    
    private static boolean success = false;
    
    /**
     * Any thread may unlock it, which lets the timeout thread or the receiver release it.
     */
    private static Lock lock = new Lock();
    
    private static Thread lockThread = null;
    
    public static class InfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectorSpec spec = new ConnectorSpec(intent);
            String pname = spec.getPackage();

            // store all connectors except the WebSMS app itself
            if(!SMS_CONNECTOR_PNAME.equals(pname)) {
                specs.add(spec);
            }
            
            // A reply from a package that was not expected, or a duplicate reply, changes nothing
            // here. Success is signalled only once every expected package has answered.
            expectedPackages.remove(pname);
            
            if(expectedPackages.size() == 0) {
                success = true;
                unlock();
            }
        }
    }
    
    /**
     * The first call takes the lock and starts a watchdog that frees it after RECEIVE_TIMEOUT ms.
     * While the watchdog runs, a second call blocks until the receiver or the timeout releases it.
     */
    private static void lock() {
        lock.lock();
        if(lockThread == null) {
            // release the lock and disable the receiver after the timeout or when interrupted
            lockThread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(RECEIVE_TIMEOUT);
                    } catch (InterruptedException e) {
                        // just quit
                    } finally {
                        // The receiver is disabled and the lock freed both on timeout and on an
                        // early interrupt; the field is cleared first, so the next holder of the
                        // lock starts a watchdog of its own.
                        setReceiverEnabled(false);
                        lockThread = null;
                        lock.unlock();
                    }
                }
            };
            lockThread.start();
        }
    }
    
    /**
     * Does not unlock directly; interrupting the watchdog makes its finally block free the lock
     * and disable the receiver.
     */
    private static void unlock() {
        Thread thread = lockThread;
        if(thread != null) {
            lockThread = null;
            thread.interrupt();
        }
    }
    
    public static String listInstalledConnectors() {
        List<String> connectors = getInstalledConnectorsList();
        
        Collections.sort(connectors, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // A null on the left is treated as equal; a null on the right throws.
                if(lhs == null) return 0;
                return lhs.compareTo(rhs);
            }
        });

        String ret = "";
        for(String s : connectors) {
            if(ret.length() > 0) ret += ",";
            ret += s;
        }
        return ret;
    }
    
    private static List<String> getInstalledConnectorsList() {
        List<String> ret = new ArrayList<String>();
        Context context = App.getContext();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent("de.ub0r.android.websms.connector.UPDATE");
        i.addFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
        // A package with several receivers is listed once.
        for(ResolveInfo ri : pm.queryBroadcastReceivers(i, 0)) {
            if(!ret.contains(ri.activityInfo.packageName)) {
                ret.add(ri.activityInfo.packageName);
            }
        }
        return ret;
    }
    
    /**
     * Trigger the discovery of SMS connectors.
     * This method blocks the calling thread for some time while the broadcast is processed by all sms connectors.
     */
    public static List<ConnectorSpec> queryConnectors() {
        // Waits for any earlier query, then holds the lock for this one.
        lock();
        
        specs.clear();
        expectedPackages.clear();
        
        // get the packages of the installed sms connectors
        List<String> installedConnectors = getInstalledConnectorsList();
        expectedPackages.addAll(installedConnectors);

        Context context = App.getContext();
        Intent i = new Intent("de.ub0r.android.websms.connector.UPDATE");
        i.addFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
        
        // With no connectors installed the query counts as successful and returns an empty list.
        success = true;
        
        List<ConnectorSpec> ret;
        
        if(expectedPackages.size() > 0) {
            // only need to check if we actually found some connectors
            success = false;

            // enable the info receiver 
            setReceiverEnabled(true);
            
            // send out a broadcast to trigger the connectors
            context.sendOrderedBroadcast(i, null);

            // Blocks until every expected package replies or the 10 s timeout passes; success
            // tells which happened.
            lock();
            
            try {
                // make a copy of the current list
                ret = new ArrayList<ConnectorSpec>(specs);
            } finally {
                unlock();
            }
        } else {
            try {
                // create an empty list
                ret = new ArrayList<ConnectorSpec>();
            } finally {
                unlock();
            }
        }
        
        return ret;
    }
    
    public static boolean isSuccess() {
        return success;
    }
    
    /**
     * DONT_KILL_APP keeps the running process alive when the component state changes.
     */
    private static void setReceiverEnabled(boolean enabled) {
        Context context = App.getContext();
        
        ComponentName cn = new ComponentName(context, InfoReceiver.class);
        
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

}
