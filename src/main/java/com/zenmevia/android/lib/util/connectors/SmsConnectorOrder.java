/*
 * Holds one user-chosen connector entry with separate national and international sort positions,
 * as loaded and saved by SmsConnectorOrderDb. The is... checks compare the package name with the
 * fixed StaticConnector packages, so a null package name matches none of them.
 */
package com.zenmevia.android.lib.util.connectors;

import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb.StaticConnector;

public class SmsConnectorOrder {

    /**
     * A value of -1 marks an entry that has no database row yet; SmsConnectorOrderDb.save inserts
     * when the id is negative and then stores the new row id here.
     */
    private long id = -1;
    private String name;
    private String packageName;
    /**
     * Sort keys compared by SmsConnectorOrderData.sortInternational and sortNational, where a
     * larger value sorts later.
     */
    private int sortOrderInternational;
    private int sortOrderNational;
    private boolean supportsBalance;
    private String subConnectorId;
    private boolean updated;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSortOrderInternational() {
        return sortOrderInternational;
    }

    public int getSortOrderNational() {
        return sortOrderNational;
    }

    public String getSubConnectorId() {
        return subConnectorId;
    }

    public boolean isFriends() {
        return StaticConnector.FRIENDS.packageName.equals(packageName);
    }

    public boolean isMobileCarrier() {
        return StaticConnector.MOBILE_CARRIER.packageName.equals(packageName);
    }

    public boolean isMobileCarrier2() {
        return StaticConnector.MOBILE_CARRIER_2.packageName.equals(packageName);
    }

    public boolean isMysms() {
        return StaticConnector.MYSMS.packageName.equals(packageName);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSortOrderInternational(int sortOrderInternational) {
        this.sortOrderInternational = sortOrderInternational;
    }

    public void setSortOrderNational(int sortOrderNational) {
        this.sortOrderNational = sortOrderNational;
    }

    public void setSubConnectorId(String subConnectorId) {
        this.subConnectorId = subConnectorId;
    }

    public void setSupportsBalance(boolean supportsBalance) {
        this.supportsBalance = supportsBalance;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean supportsBalance() {
        return supportsBalance;
    }
}
