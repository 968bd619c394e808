/*
 * Holds one connector's stored ordering record: its package name, sub-connector id, separate
 * national and international sort positions, display name and balance support. It also carries an
 * in-memory updated flag. The id stays -1 until SmsConnectorOrderDb.save inserts the row and
 * writes back the new row id. The is... checks compare the package name against the fixed
 * StaticConnector entries.
 */
package com.zenmevia.android.sms.util.connectors;

public class SmsConnectorOrder {

	/**
	 * -1 marks a record that has no row yet; save() inserts while the id is negative and updates
	 * once it is not.
	 */
	private long id = -1;
	private String packageName;
	private String subConnectorId;
	private int sortOrderNational;
	private int sortOrderInternational;
	private String name;
	private boolean supportsBalance;
	/**
	 * Not a database column; fromCursor sets it true only for the mobile carrier and friends
	 * packages.
	 */
	private boolean updated;

	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}

	public void setPackageName(String pkg) {
		this.packageName = pkg;
	}
	public String getPackageName() {
		return packageName;
	}

	public void setSubConnectorId(String subConnectorId) {
		this.subConnectorId = subConnectorId;
	}
	public String getSubConnectorId() {
		return subConnectorId;
	}

	public void setSortOrderNational(int sortOrderNational) {
		this.sortOrderNational = sortOrderNational;
	}
	public int getSortOrderNational() {
		return sortOrderNational;
	}

	public void setSortOrderInternational(int sortOrderInternational) {
		this.sortOrderInternational = sortOrderInternational;
	}
	public int getSortOrderInternational() {
		return sortOrderInternational;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setSupportsBalance(boolean supportsBalance) {
		this.supportsBalance = supportsBalance;
	}
	public boolean supportsBalance() {
		return supportsBalance;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	public boolean isUpdated() {
		return updated;
	}

	public boolean isMysms() {
		// equals is called on the constant, so a null package name gives false instead of
		// throwing.
		return SmsConnectorOrderDb.StaticConnector.MYSMS.packageName.equals(packageName);
	}

	public boolean isFriends() {
		return SmsConnectorOrderDb.StaticConnector.FRIENDS.packageName.equals(packageName);
	}

	public boolean isMobileCarrier() {
		return SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.packageName.equals(packageName);
	}
}
