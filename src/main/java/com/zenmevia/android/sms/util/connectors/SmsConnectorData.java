/*
 * Joins two descriptions of one SMS connector, a stored SmsConnector record and a ConnectorSpec
 * received from the installed connector, under one package name, and derives a display status from
 * them. Either setter marks the status for recomputation, which getStatus performs using the
 * account preferences.
 */
package com.zenmevia.android.sms.util.connectors;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

public class SmsConnectorData {
    
    public enum ConnectorStatus {
        READY, NOT_CONFIGURED, DISABLED, WAIT, NOT_INSTALLED, HIDE
    }
    
    private String packageName = null;
    private SmsConnector smsConnector = null;
    private ConnectorSpec connectorSpec = null;
    private boolean installed = false;
    private ConnectorStatus status = null;
    /**
     * Set by both setters, including from the constructors; getStatus recomputes while it is true.
     */
    private boolean updateStatus = false;
    
    public SmsConnectorData(SmsConnector smsConnector) {
        this.packageName = smsConnector.getPackageName();
        setSmsConnector(smsConnector);
    }
    
    public SmsConnectorData(ConnectorSpec connectorSpec) {
        this.packageName = connectorSpec.getPackage();
        setConnectorSpec(connectorSpec);
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public SmsConnector getSmsConnector() {
        return smsConnector;
    }
    
    public void setSmsConnector(SmsConnector smsConnector) {
        this.smsConnector = smsConnector;
        this.updateStatus = true;
    }
    
    public ConnectorSpec getConnectorSpec() {
        return connectorSpec;
    }
    
    public void setConnectorSpec(ConnectorSpec connectorSpec) {
        this.connectorSpec = connectorSpec;
        this.updateStatus = true;
    }
    
    /**
     * Prefers the stored record's name and falls back to the spec's.
     */
    public String getName() {
        return smsConnector != null ? smsConnector.getName() : connectorSpec.getName();
    }
    
    public boolean isMysms() {
        return SmsConnectorOrderDb.StaticConnector.MYSMS.packageName.equals(this.packageName);
    }
    
    /**
     * Starts at NOT_INSTALLED, or HIDE for a record not marked popular. Without a spec, the
     * isMysms connector with the fake preference becomes READY and any other installed one WAIT;
     * e.g. an unpopular, installed connector with no spec ends as WAIT, not HIDE. With a spec,
     * status flag 2 gives READY, lacking flag 1 DISABLED, otherwise NOT_CONFIGURED. Last, the
     * isMysms connector, unless still NOT_INSTALLED, follows the enabled preference.
     */
    public ConnectorStatus getStatus() {
        if(updateStatus) {
            AccountPreferences prefs = App.getAccountPreferences();
            boolean fakeMysms = prefs.fakeMysmsConnector();
            boolean mysmsEnabled = prefs.isMysmsConnectorEnabled();
            
            status = ConnectorStatus.NOT_INSTALLED;
            
            if(smsConnector != null && !smsConnector.getPopular()) {
                status = ConnectorStatus.HIDE;
            }
            
            if(connectorSpec == null) {
                if(isMysms() && fakeMysms) {
                    status = ConnectorStatus.READY;
                } else if (isInstalled()) {
                    status = ConnectorStatus.WAIT;
                }
            } else  {
                if(connectorSpec.hasStatus((short) 2)) {
                    status = ConnectorStatus.READY;
                } else if(!connectorSpec.hasStatus((short) 1)) {
                    status = ConnectorStatus.DISABLED;
                } else {
                    status = ConnectorStatus.NOT_CONFIGURED;
                }
            }  
    
            if(isMysms() && status != ConnectorStatus.NOT_INSTALLED) {
                status = mysmsEnabled ? ConnectorStatus.READY : ConnectorStatus.DISABLED;
            }
        }
        return status;
    }
    
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
    
    /**
     * Reflects only what setInstalled stored; it is not derived from the spec or the record.
     */
    public boolean isInstalled() {
        return installed;
    }

}
