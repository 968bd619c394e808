/*
 * Keeps a process-wide static cache of connectors installed on the phone (ConnectorSpec),
 * connectors known to the server (SmsConnector) and the stored routing order (SmsConnectorOrder),
 * and reconciles the three. blockingUpdate is the central path: under the class lock it reloads
 * when needed, creates server connectors for unmatched sub-connectors, prunes and extends the
 * order table and refreshes names and balance flags. It then syncs the order list to the server
 * outside the lock. getConnectorOrderList lazily joins order entries with server connectors into
 * orderList, which the update steps clear whenever order data changes; getConnectorSpec triggers a
 * first update if none has run.
 */
package com.zenmevia.android.sms.util.connectors;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.activity.DialogContainerActivity;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import de.ub0r.android.websms.connector.common.ConnectorSpec;
import de.ub0r.android.websms.connector.common.ConnectorSpec.SubConnectorSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsConnectorsCache {

	//Connectors installed on the phone
	private static List<ConnectorSpec> connectorSpecs = new ArrayList<ConnectorSpec>();
	
	//Connectors imported from my sms server
	private static List<SmsConnector> connectors = new ArrayList<SmsConnector>();
	
	//Cached connector order (not updated)
	private static List<SmsConnectorOrder> connectorOrder = new ArrayList<SmsConnectorOrder>();
	
	//Cached connector order list (includes installed connectors and server connectors)
	private static List<SmsConnectorOrderData> orderList = new ArrayList<SmsConnectorOrderData>();
	
	//Last known installed connectors
	private static String installedConnectors = null;
	
	//Set if connector status was queried at least once
	private static boolean initialized = false;
	
	/**
	 * Returns at once; the worker runs blockingUpdate with only checkNew set, so balances are
	 * fetched only if the local connector table is empty.
	 */
	public static void update() {
		//don't call from main thread, queryConnectors could be blocking
		new Thread() {
			public void run() {
				blockingUpdate(false, false, true);
			}
		}.start();
	}
	
	public static void blockingUpdate(boolean checkBalances, boolean checkDetails, boolean checkNew) {
		boolean needsSync = false;
		AccountPreferences prefs = App.getAccountPreferences();
		synchronized (SmsConnectorsCache.class) {
			String currentInstalled = ConnectorSpecUtil.listInstalledConnectors();
			// A full reload happens before the first update, when checkDetails is set, or when the
			// installed package list differs from the previous call; otherwise only the
			// reconciliation steps run against the already cached lists.
			if (!initialized || checkDetails || installedConnectors == null || !installedConnectors.equals(currentInstalled)) {
				connectorSpecs = ConnectorSpecUtil.queryConnectors();
				installedConnectors = currentInstalled;

				connectorOrder = SmsConnectorOrderDb.load();
				connectors = SmsConnectorDb.getConnectors();
				
				// An empty local connector table makes the fetch ignore the server-side cache,
				// even when checkBalances is false.
				boolean force = connectors.isEmpty();
				if (checkBalances || force) {
					getConnectorsFromServer(force);
				}
				
				// After creating server connectors for any unmatched sub-connector, the list is
				// downloaded again ignoring the cache so the local copy contains the new entries.
				if (checkNewConnector()) {
					getConnectorsFromServer(true);
				}

				if (checkOrderTable()) {
					//invalidate list
					synchronized(orderList) {
						orderList.clear();
					}
					
					needsSync = true;
				}

				// The new-connector dialog is only considered on the full reload path.
				if (checkNew) {
					checkInstalledConnectors();
				}
				
			} else {
				
				if (checkNewConnector()) {
					getConnectorsFromServer(true);
				}

				if (checkOrderTable()) {
					//invalidate list
					synchronized(orderList) {
						orderList.clear();
					}
					
					needsSync = true;
				}
			}
			
			// Runs on both paths so stored names and balance flags follow the current specs.
			checkConnectorData();
			
			initialized = true;
		}
		
		// A failed sync leaves the pending flag set, so the next call retries the sync even when
		// nothing changed.
		if (needsSync || prefs.isConnectorOrderSyncPending()) {
			List<SmsConnectorOrderData> orderlist = getConnectorOrderList();
			boolean synced = SmsConnectorUtil.syncSmsConnectors(orderlist);
			prefs.setConnectorOrderSyncPending(!synced);
		}
	}
	
	/**
	 * Get or refresh connectors from my-sms server (thread save)
	 */
	private static void getConnectorsFromServer(boolean ignoreCache) {
		List<SmsConnector> c = SmsConnectorUtil.getConnectors(ignoreCache);
		// A null or empty result leaves the cache and database untouched.
		if (c != null && c.size() > 0) {
			for (SmsConnector con : c) {
				createConnector(con);
			}
		}
	}
	
	/**
	 * Check all installed connectors, create sync connectors
	 * for sub-connectors not yet synced (thread save)
	 */
	private static boolean checkNewConnector() {
		boolean changed = false;
		
		// Matches by the pair of package name and sub-connector id; the result is true only if at
		// least one creation call reported success.
		for(ConnectorSpec connector : connectorSpecs) { 
			for (SubConnectorSpec subconnector : connector.getSubConnectors()) {
				boolean found = false;
				for (SmsConnector con : connectors) {
					if (connector.getPackage().equals(con.getPackageName()) && 
						subconnector.getID().equals(con.getSubConnectorId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (SmsConnectorUtil.createConnector(connector, subconnector)) {
						changed = true;
					}
				}
			}
		}
		return changed;
	}
	
	private static void createConnector(SmsConnector con) {
		boolean replaced = false;
		// An entry with the same server id is replaced at its position, otherwise the connector is
		// appended; it is saved to the database either way.
		for (int i = 0; i < connectors.size(); i++) {
			SmsConnector cachedCon = connectors.get(i);
			if (cachedCon.getSmsConnectorId() == con.getSmsConnectorId()) {
				connectors.remove(i);
				connectors.add(i, con);
				replaced = true;
				break;
			}
		}
		if (!replaced) {
			connectors.add(con);
		}
		
		SmsConnectorDb.save(con);
	}
	
	
	/**
	 * Remove uninstalled connectors from order table, add new connector
	 */
	private static boolean checkOrderTable() {
		boolean changed = false;
		
		AccountPreferences prefs = App.getAccountPreferences();
		
		//remove / disable uninstalled connectors, fake mysms connector if preference not set
		for (int i = 0; i < connectorOrder.size(); i++) {
			SmsConnectorOrder order = connectorOrder.get(i);
			// Friends and mobile carrier entries are never removed, and the mysms entry is exempt
			// while both the fake and enabled preferences are set. Any other entry stays only if a
			// spec with its package exists and either it is mysms with the preference enabled, or
			// the spec has status 2 and lists its sub-connector id.
			if (!order.isFriends() && !order.isMobileCarrier()
					&& (!order.isMysms() || !prefs.fakeMysmsConnector() || !prefs.isMysmsConnectorEnabled())) {
				boolean found = false;
				for (ConnectorSpec spec : connectorSpecs) {
					if (spec.getPackage().equals(order.getPackageName())) {
						if (order.isMysms()) {
							if (prefs.isMysmsConnectorEnabled())  {
								found = true;
								break;
							}
						} else {
							if (spec.hasStatus((short) 2)) {
								for (SubConnectorSpec subspec : spec.getSubConnectors()) {
									if (order.getSubConnectorId().equals(subspec.getID())) {
										found = true;
										break;
									}
								}
							}
						}
						if (found) {
							break;
						}
					}
				}
				if (!found) {
					changed = true;
					
					SmsConnectorOrderDb.delete(order);
					// Stepping i back makes the element that shifted into slot i get checked next.
					connectorOrder.remove(i);
					i--;
				}
			}
		}
		
		
		//add new connectors
		for (ConnectorSpec spec : connectorSpecs) {
			// Since && binds tighter than ||, a spec is skipped if it is the mysms package with
			// the preference disabled, or if it lacks status 2 and is not the enabled mysms
			// package. An enabled mysms spec is therefore added even without status 2.
			if (!spec.hasStatus((short) 2) 
					&& (!spec.getPackage().equals(SmsConnectorOrderDb.StaticConnector.MYSMS.packageName) 
					|| !prefs.isMysmsConnectorEnabled())
					|| spec.getPackage().equals(SmsConnectorOrderDb.StaticConnector.MYSMS.packageName) 
					&& !prefs.isMysmsConnectorEnabled()) {				
				continue;
			}
			
			for (SubConnectorSpec subspec : spec.getSubConnectors()) {
				boolean found = false;
				
				for (SmsConnectorOrder con : connectorOrder) {
					if (spec.getPackage().equals(con.getPackageName()) && 
						subspec.getID().equals(con.getSubConnectorId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					changed = true;
					createOrderEntry(spec, subspec);
				}
			}
		}

		//special handling for mysms fake connector
		if (prefs.fakeMysmsConnector() && prefs.isMysmsConnectorEnabled()) {
			// Adds the mysms entry from static package and sub-connector values when no entry
			// reports isMysms, so the fake connector appears without an installed spec.
			boolean found = false;
			for (SmsConnectorOrder con : connectorOrder) {
				if (con.isMysms()) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				changed = true;
				createOrderEntry(SmsConnectorOrderDb.StaticConnector.MYSMS.packageName,
						SmsConnectorOrderDb.StaticConnector.MYSMS.subConnectorId, 
						App.getContext().getString(R.string.routing_mysms_name),
						true);
			}
		}

		return changed;
	}

	/**
	 * Check connector data (name, has balance)
	 */
	private static void checkConnectorData() {
		// For each entry the expected name and balance flag are derived: mysms always supports
		// balance, friends and carrier never do, others take capability 2 of the spec with the
		// same package. Without a matching spec the name stays empty and the balance flag false.
		for (SmsConnectorOrder order : connectorOrder) {
			String name = order.getName();
			String nameGenerated = "";
			boolean hasBalance = order.supportsBalance();
			boolean hasBalanceGenerated = false;
			
			if (order.isMysms()) {
				nameGenerated = App.getContext().getString(R.string.routing_mysms_name);
				hasBalanceGenerated = true;
			} else if (order.isFriends()) {
				nameGenerated = App.getContext().getString(R.string.routing_mysms_friends_name);
			} else if (order.isMobileCarrier()) {
				nameGenerated = App.getContext().getString(R.string.routing_mobile_carrier_name);
			} else {
				for (ConnectorSpec spec : connectorSpecs) {
					if (!spec.getPackage().equals(order.getPackageName())) {
						continue;
					}
					hasBalanceGenerated = spec.hasCapabilities((short) 2);
					// generateName copes with a null sub-connector by leaving out the suffix.
					SubConnectorSpec subconnector = spec.getSubConnector(order.getSubConnectorId());
					nameGenerated = generateName(spec, subconnector);
					break;
				}
			}
			
			boolean needsUpdate = false;
			// An empty or null generated name never overwrites the stored name, but the balance
			// flag is still reset; only changed entries are saved.
			if (nameGenerated != null && nameGenerated.length() > 0 && !nameGenerated.equals(name)) {
				//invalidate list
				synchronized(orderList) {
					orderList.clear();
				}
				order.setName(nameGenerated);
				needsUpdate = true;
			}
			
			if (hasBalance != hasBalanceGenerated) {
				order.setSupportsBalance(hasBalanceGenerated);
				needsUpdate = true;
			}
			
			if (needsUpdate) {
				SmsConnectorOrderDb.save(order);
			}
		}
	}
	
	private static void createOrderEntry(ConnectorSpec connectorSpec, SubConnectorSpec subconnectorSpec) {
		SmsConnectorOrder item = new SmsConnectorOrder();
		item.setPackageName(connectorSpec.getPackage());
		item.setSubConnectorId(subconnectorSpec.getID());
		String name = "";
		// These checks rely on the package name and sub-connector id set just above.
		if (item.isMysms()) {
			name = App.getContext().getString(R.string.routing_mysms_name);
		} else if (item.isFriends()) {
			name = App.getContext().getString(R.string.routing_mysms_friends_name);
		} else if (item.isMobileCarrier()) {
			name = App.getContext().getString(R.string.routing_mobile_carrier_name);
		} else {
			name = generateName(connectorSpec, subconnectorSpec);
		}
		item.setName(name);
		item.setSupportsBalance(connectorSpec.hasCapabilities((short) 2));
		createOrderEntry(item);
	}
	
	private static String generateName(ConnectorSpec connectorSpec, SubConnectorSpec subconnectorSpec) {
		String name = connectorSpec.getName();
		// The suffix is added only for multi-part specs: spec "Foo" with three sub-connectors and
		// sub "Bar" gives "Foo (Bar)", while a single sub-connector gives "Foo".
		if (connectorSpec.getSubConnectorCount() > 1 && subconnectorSpec != null) {
			name += " ("+subconnectorSpec.getName()+")";
		}
		return name;
	}
	
	private static void createOrderEntry(String packageName, String subconnectorId, String name, boolean supportsBalance) {
		SmsConnectorOrder item = new SmsConnectorOrder();
		item.setPackageName(packageName);
		item.setSubConnectorId(subconnectorId);
		// Only entries created from raw values are marked updated; the spec-based variant leaves
		// the flag unset.
		item.setUpdated(true);
		item.setName(name);
		item.setSupportsBalance(supportsBalance);

		createOrderEntry(item);		
	}
	
	/* Requires legal connectorOrder list */
	private static void createOrderEntry(SmsConnectorOrder item) {
		//put new connectors in front of mobile carrier
		int nationalOrder = 0;
		// The new entry takes the mobile carrier's positions and everything at or after them moves
		// down one, national and international independently. Example: carrier at national 3 means
		// entries at 3 and 4 move to 4 and 5, and the new entry takes 3. Without a carrier both
		// stay 0, so the new entry goes first.
		int internationalOrder = 0;
		for (SmsConnectorOrder order : connectorOrder) {
			if (order.isMobileCarrier()) {
				nationalOrder = order.getSortOrderNational();
				internationalOrder = order.getSortOrderInternational();
				break;
			}
		}
		
		//insert empty position
		for (SmsConnectorOrder order : connectorOrder) {
			boolean update = false;
			if (order.getSortOrderNational() >= nationalOrder) {
				order.setSortOrderNational(order.getSortOrderNational() + 1);
				update = true;
			}
			if (order.getSortOrderInternational() >= internationalOrder) {
				order.setSortOrderInternational(order.getSortOrderInternational() + 1);
				update = true;
			}
			
			if (update) {
				SmsConnectorOrderDb.save(order);
			}
		}
		
		item.setSortOrderNational(nationalOrder);
		item.setSortOrderInternational(internationalOrder);
		
		// Order lives only in the sort fields, so the entry is simply appended to the list.
		connectorOrder.add(item);
		SmsConnectorOrderDb.save(item);
	}
	
	/**
	 * Get connector spec (thread save, can be blocking)
	 */
	public static ConnectorSpec getConnectorSpec(String packageName) {
		// A null package returns null without triggering an update.
		if (packageName == null) {
			return null;
		}
		
		// The first call runs a full update on the calling thread and can block.
		if (!initialized) {
			blockingUpdate(false, true, false);
		}
		
		synchronized (SmsConnectorsCache.class) {
			for(ConnectorSpec spec : connectorSpecs) { 
				if (packageName.equals(spec.getPackage())) {
					return spec;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Get ordered connector data list
	 */
	public static List<SmsConnectorOrderData> getConnectorOrderList() {
		// Rebuilt from the database only when empty. Callers get a copy of the cached list.
		synchronized (orderList) {
			if (orderList.isEmpty()) {
				// These locals shadow the static fields, so the list is built from fresh database
				// reads, not from the cache.
				List<SmsConnectorOrder> connectorOrder = SmsConnectorOrderDb.load();
				List<SmsConnector> connectors = SmsConnectorDb.getConnectors();
				
				for (SmsConnectorOrder order : connectorOrder) {
					SmsConnector item = null;
					
					// Friends and carrier entries are never joined to a server connector and keep
					// a null item.
					if (!order.isFriends() && !order.isMobileCarrier()) {
						for (SmsConnector con : connectors) {
							if (order.getPackageName().equals(con.getPackageName()) &&
								con.getSubConnectorId().equals(order.getSubConnectorId())) {
								item = con;
								break;
							}
						}
					}
					
					// Entries without a server connector are dropped unless they are friends,
					// mobile carrier or mysms.
					if (item != null || order.isFriends() || order.isMobileCarrier() || order.isMysms()) {
						orderList.add(new SmsConnectorOrderData(order, item));
					}
				}
			}
			
			// Returning a copy keeps callers from changing the cached list.
			return new ArrayList<SmsConnectorOrderData>(orderList);
		}
	}
	
	/**
	 * Check if new connectors where installed, show dialog
	 */
	private static void checkInstalledConnectors() {
		AccountPreferences prefs = App.getAccountPreferences();
		String oldData = prefs.getInstalledConnectors();
		String newData = "";
		boolean installedConnector = false;
		
		for (ConnectorSpec spec : connectorSpecs) { 
			// Pipes around each name make contains match whole packages, so "|a.b|" is not found
			// inside "|a.bc|".
			String packageName = "|" + spec.getPackage() + "|";
			newData += packageName;
			
			// With no stored data, as on the first run, no dialog is shown; the mysms package
			// never counts as new.
			if (oldData != null && !SmsConnectorOrderDb.StaticConnector.MYSMS.packageName.equals(spec.getPackage())) {
				if (!oldData.contains(packageName)) {
					installedConnector = true;
				}
			}
		}
		
		// The stored list is replaced on every call, so each new package triggers the dialog only
		// once.
		prefs.setInstalledConnectors(newData);
		
		if (installedConnector) {
			//show dialog
			DialogContainerActivity.showDialog(App.getContext(), DialogContainerActivity.DialogType.NEW_CONNECTOR, null);
		}
	}
	
	/**
	 * Get carrier name from my sms connector id (thread save)
	 */
	public static String getCarrierName(int smsConnectorId) {
		// Any exception during lookup ends in returning null.
		try {
			//find matching carrier
			for (SmsConnector con : connectors) {
				// Only the first connector with the id is examined; the break below stops the
				// search even when no spec names it.
				if (con.getSmsConnectorId() != smsConnectorId) {
					continue;
				}
				
				//find matching spec
				for (ConnectorSpec spec : connectorSpecs) {
					if (spec.getPackage().equals(con.getPackageName())) {
						SubConnectorSpec subspec = spec.getSubConnector(con.getSubConnectorId());
						if (subspec != null) {
							String name = spec.getName();
						    // The name is built like generateName: suffix only when the spec has
						    // more than one sub-connector.
						    if (spec.getSubConnectorCount() > 1) {
						    	name += " (" + subspec.getName() + ")";
						    }
						    return name;
						}
					}
				}
				
				break;
			}
		} catch (Exception e) {
			//NPE, prevent crash
		}
		
		return null;
	}
	
	/**
	 * Check if connector with balance information is installed
	 */
	public static boolean hasConnectorWithBalance() {
		// Reads through the cached order list, which may be rebuilt from the databases.
		List<SmsConnectorOrderData> list = getConnectorOrderList();
		for (SmsConnectorOrderData item : list) {
			SmsConnectorOrder order = item.getOrder();
			if (order.supportsBalance()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get list of installed connectors with balance information, sort by name
	 */
	public static List<SmsConnectorOrderData> getConnectorsWithBalance() {
		List<SmsConnectorOrderData> ret = new ArrayList<SmsConnectorOrderData>();
		List<SmsConnectorOrderData> list = getConnectorOrderList();
		for (SmsConnectorOrderData item : list) {
			SmsConnectorOrder order = item.getOrder();
			if (order.supportsBalance()) {
				ret.add(item);
			}
		}
		
		Collections.sort(ret, new Comparator<SmsConnectorOrderData>() {
			@Override
			public int compare(SmsConnectorOrderData lhs, SmsConnectorOrderData rhs) {
				// Mysms sorts first, then names compare case-insensitively; a null item or name
				// compares as equal.
				if (lhs == null || rhs == null || lhs.getName() == null || rhs.getName() == null) {
					return 0;
				} else if (lhs.isMysms()) {
					return -1;
				} else if (rhs.isMysms()) {
					return 1;
				} else {
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
			}
		});
		
		return ret;
	}
	
}
