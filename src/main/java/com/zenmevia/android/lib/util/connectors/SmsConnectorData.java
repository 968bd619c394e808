/*
 * Combines a server-side SmsConnector description with an installed ConnectorSpec for one package,
 * and derives a display status from whichever of the two are present. Either constructor seeds the
 * package name and one source, and the other source can be attached later through its setter. The
 * installed flag is set separately by the caller and should be set before the status is read.
 */
package com.zenmevia.android.lib.util.connectors;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb.StaticConnector;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

public class SmsConnectorData {

    /**
     * Values returned by getStatus; which one applies depends on the SmsConnector, the
     * ConnectorSpec, the installed flag and whether the package is the mysms connector.
     */
    public enum ConnectorStatus {
        READY, NOT_CONFIGURED, DISABLED, WAIT, NOT_INSTALLED, HIDE
    }

    private SmsConnector smsConnector;
    private ConnectorSpec connectorSpec;
    private ConnectorStatus status;
    private boolean installed = false;
    /**
     * Both setters set this to true, and each constructor calls one of them, so getStatus
     * recomputes the status on every call.
     */
    private boolean updateStatus = false;

    private String packageName;

    public SmsConnectorData(final SmsConnector smsConnector) {
        packageName = smsConnector.getPackageName();
        setSmsConnector(smsConnector);
    }

    public SmsConnectorData(final ConnectorSpec connectorSpec) {
        packageName = connectorSpec.getPackage();
        setConnectorSpec(connectorSpec);
    }

    public String getName() {
        return smsConnector != null ?
                smsConnector.getName() : connectorSpec.getName();
    }

    public String getPackageName() {
        return packageName;
    }

    public ConnectorStatus getStatus() {
        if (updateStatus) {
            App.getAccountPreferences();

            // Without a spec the result starts as NOT_INSTALLED, becomes HIDE for a non-popular
            // server connector, and becomes WAIT once installed; for example, installed and not
            // popular gives WAIT because that check runs last.
            status = ConnectorStatus.NOT_INSTALLED;
            if (smsConnector != null && !smsConnector.getPopular()) {
                status = ConnectorStatus.HIDE;
            }
            if (connectorSpec == null) {
                if (isInstalled()) {
                    status = ConnectorStatus.WAIT;
                }
            } else {
                // With a spec, its status flags decide and override the popular and installed
                // checks: flag 2 gives READY, a missing flag 1 gives DISABLED, and otherwise the
                // result is NOT_CONFIGURED.
                if (connectorSpec.hasStatus((short) 2)) {
                    status = ConnectorStatus.READY;
                } else if (!connectorSpec.hasStatus((short) 1)) {
                    status = ConnectorStatus.DISABLED;
                } else {
                    status = ConnectorStatus.NOT_CONFIGURED;
                }
            }

            // The mysms package ends as READY whenever the steps above chose anything but
            // NOT_INSTALLED, including HIDE.
            if (isMysms() && status != ConnectorStatus.NOT_INSTALLED) {
                status = ConnectorStatus.READY;
            }
        }

        return status;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isMysms() {
        return StaticConnector.MYSMS.packageName.equals(packageName);
    }

    public void setConnectorSpec(final ConnectorSpec spec) {
        this.connectorSpec = spec;
        this.updateStatus = true;
    }

    public void setInstalled(final boolean installed) {
        this.installed = installed;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public void setSmsConnector(final SmsConnector smsConnector) {
        this.smsConnector = smsConnector;
        this.updateStatus = true;
    }
}
