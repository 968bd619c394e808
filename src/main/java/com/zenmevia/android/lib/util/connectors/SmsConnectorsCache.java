/*
 * Keeps process-wide static caches of installed SMS connector specs, known connector records and
 * the user's connector order table, and keeps them consistent with each other, the local database
 * and the server. blockingUpdate is the entry point: under the class lock it reloads the caches
 * when the installed set changes, registers new sub connectors, prunes and extends the order
 * table, and refreshes names and balance flags. After that, and outside the lock, it pushes the
 * order list to the server. A separate merged view, orderList, is guarded by its own lock and is
 * rebuilt from the database whenever it is empty, so clearing it invalidates it.
 */
package com.zenmevia.android.lib.util.connectors;

import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class SmsConnectorsCache
{
   /**
    * Specs of the installed connector apps, replaced on each reload from
    * ConnectorSpecUtil.queryConnectors.
    */
   private static List<ConnectorSpec> connectorSpecs = new ArrayList<ConnectorSpec>();

   /**
    * Connector records from SmsConnectorDb, merged with server results by smsConnectorId.
    */
   private static List<SmsConnector> connectors = new ArrayList<SmsConnector>();

   /**
    * Order table entries, kept in step with SmsConnectorOrderDb: each add or removal here is also
    * saved or deleted there.
    */
   private static List<SmsConnectorOrder> connectorOrder = new ArrayList<SmsConnectorOrder>();

   /**
    * Lazily built view joining order entries with their connectors; an empty list means stale.
    */
   private final static ArrayList<SmsConnectorOrderData> orderList = new ArrayList<SmsConnectorOrderData>();

   /**
    * Last result of listInstalledConnectors, compared on each update to detect installs or
    * removals.
    */
   private static String installedConnectors = null;

   private static boolean initialized = false;

   private static Logger logger = Logger.getLogger(SmsConnectorsCache.class);

   public static void update()
   {
      Thread thread = new Thread()
      {
         public void run()
         {
            blockingUpdate(false, false, true);
         }
      };
      thread.start();
   }

   public static void blockingUpdate(boolean refreshConnectors, boolean reloadFromDatabase, boolean checkBalances)
   {
      final AccountPreferences accountPreferences = App.getAccountPreferences();
      boolean orderUpdated = false;

      // Everything that reads or changes the static caches runs under the class lock; the server
      // sync below is left outside it.
      synchronized (SmsConnectorsCache.class)
      {
         String installedConnectorsCurrent = ConnectorSpecUtil.listInstalledConnectors();
         // A full reload happens on first use, on request, or when the installed-connector listing
         // differs from the one last seen; otherwise only the new-connector and order checks run.
         if (!initialized || reloadFromDatabase || installedConnectors == null
            || !installedConnectors.equals(installedConnectorsCurrent))
         {
            // get installed connectors
            connectorSpecs = ConnectorSpecUtil.queryConnectors();
            // get connector order table
            installedConnectors = installedConnectorsCurrent;
            connectorOrder = SmsConnectorOrderDb.load();
            connectors = SmsConnectorDb.getConnectors();
            // Asks for balances only when there were no local connectors at all.
            if (refreshConnectors || connectors.isEmpty())
            {
               getConnectorsFromServer(connectors.isEmpty());
            }
            // check to see if there are any new connectors installed
            if (checkNewConnector())
            {
               getConnectorsFromServer(true);
            }
            // check to see if the order table has been updated (invalid
            // entries + new entries)
            if (checkOrderTable())
            {
               orderUpdated = true;
               // Clearing the merged view forces getConnectorOrderList to rebuild it from the
               // updated database.
               synchronized (orderList)
               {
                  orderList.clear();
               }
            }
         }
         else
         {
            // check to see if there are any new connectors installed
            if (checkNewConnector())
            {
               getConnectorsFromServer(true);
            }
            // check to see if the order table has been updated (invalid
            // entries + new entries)
            if (checkOrderTable())
            {
               orderUpdated = true;
               synchronized (orderList)
               {
                  orderList.clear();
               }
            }
         }

         // check connector data
         checkConnectorData();
         initialized = true;
      }

      // The pending flag is set to the inverse of the sync result, so a failed sync is retried on
      // a later update even when nothing changed.
      if (orderUpdated || accountPreferences.isConnectorOrderSyncPending())
      {
         boolean isSynced = SmsConnectorUtil.syncSmsConnectors(getConnectorOrderList());
         accountPreferences.setConnectorOrderSyncPending(!isSynced);
      }
   }

   /**
    * A null or empty server answer leaves the cache untouched.
    */
   private static void getConnectorsFromServer(boolean loadBalance)
   {
      List<SmsConnector> serverConnectors = SmsConnectorUtil.getConnectors(loadBalance);
      if (serverConnectors != null && serverConnectors.size() > 0)
      {
         for (SmsConnector connector : serverConnectors)
         {
            createConnector(connector);
         }
      }
   }

   /**
    * Returns true only if at least one missing sub connector (package plus sub connector id with
    * no matching record) was created through SmsConnectorUtil.
    */
   private static boolean checkNewConnector()
   {
      boolean updated = false;

      // check installed connectors against available connectors
      for (ConnectorSpec spec : connectorSpecs)
      {
         // check for sub connectors
         for (ConnectorSpec.SubConnectorSpec subConnector : spec.getSubConnectors())
         {
            boolean exists = false;

            for (SmsConnector connector : connectors)
            {
               if (spec.getPackage().equals(connector.getPackageName())
                  && subConnector.getID().equals(connector.getSubConnectorId()))
               {
                  exists = true;
                  break;
               }
            }
            if (exists)
            {
               // already created
            }
            else
            {
               // create new sub connector
               if (SmsConnectorUtil.createConnector(spec, subConnector))
               {
                  updated = true;
               }
            }
         }
      }

      return updated;
   }

   private static void createConnector(SmsConnector smsConnector)
   {
      boolean updated = false;

      // check against current connectors (try update)
      for (int i = 0; i < connectors.size(); ++i)
      {
         // A match keeps its list position: the old object is removed and the new one inserted at
         // the same index; without a match the record is appended. The record is saved in either
         // case.
         if (connectors.get(i).getSmsConnectorId() == smsConnector.getSmsConnectorId())
         {
            // exists, replace current object with new
            connectors.remove(i);
            connectors.add(i, smsConnector);
            updated = true;
            break;
         }
      }

      if (!updated)
      {
         connectors.add(smsConnector);
      }

      SmsConnectorDb.save(smsConnector);
   }

   /**
    * Returns true when any order entry was deleted or added. Friends and mobile carrier entries
    * always stay; the second-carrier entry stays only while more than one SIM is active, and is
    * created when it is missing.
    */
   private static boolean checkOrderTable()
   {
      AccountPreferences accountPreferences = App.getAccountPreferences();

      PackageManager pm = App.getContext().getPackageManager();
      SubscriptionManager subscriptionManager = SubscriptionManager.from(App.getContext());
      int simCount = subscriptionManager.getActiveSubscriptionInfoCount();
      boolean needsMobileCarrier2 = simCount > 1;
      boolean updated = false;

      // check against order table
      for (int i = 0; i < connectorOrder.size(); ++i)
      {
         // After a removal the index is stepped back, so the entry that moved into slot i is
         // checked next: with [A,B,C] and B removed at i=1, i becomes 0 and then 1, which is now
         // C.
         SmsConnectorOrder order = connectorOrder.get(i);
         // do not remove static connectors
         if (order.isFriends() || order.isMobileCarrier())
         {
            // static connectors are kept
         }
         else if (order.isMobileCarrier2())
         {
            if (simCount > 1)
            {
               needsMobileCarrier2 = false;
            }
            else
            {
               // no 2nd sim card available, delete entry
               SmsConnectorOrderDb.delete(order);
               connectorOrder.remove(i);
               --i;
               updated = true;
            }
         }
         else
         {
            // check installed connectors
            boolean specFound = false;
            // Stays true unless the package's spec has status 2 and lists this entry's sub
            // connector id.
            boolean mismatch = true;
            for (ConnectorSpec spec : connectorSpecs)
            {
               if (!spec.getPackage().equals(order.getPackageName()))
               {
                  continue;
               }
               specFound = true;
               // only a connector with status 2 keeps its order entry
               if (spec.hasStatus((short) 2))
               {
                  for (ConnectorSpec.SubConnectorSpec sub : spec.getSubConnectors())
                  {
                     if (order.getSubConnectorId().equals(sub.getID()))
                     {
                        mismatch = false;
                        break;
                     }
                  }
               }
               break;
            }

            // not found, removing old connectors
            if (mismatch)
            {
               // A found spec that does not match removes the entry right away; an entry with no
               // spec is removed only when PackageManager no longer knows the package.
               boolean remove = specFound;
               if (!specFound)
               {
                  // keep the entry as long as the package is still installed
                  try
                  {
                     pm.getPackageInfo(order.getPackageName(), PackageManager.GET_ACTIVITIES);
                  }
                  catch (PackageManager.NameNotFoundException e)
                  {
                     remove = true;
                  }
               }
               if (remove)
               {
                  if (logger.isDebugEnabled())
                  {
                     logger.debug("removing order entry for: " + order.getPackageName());
                  }
                  // remove the connector entry
                  SmsConnectorOrderDb.delete(order);
                  connectorOrder.remove(i);
                  --i;
                  updated = true;
               }
            }
         }
      }

      // check available connectors
      for (ConnectorSpec spec : connectorSpecs)
      {
         // always add/re-add mysms if it's missing
         if (!spec.hasStatus((short) 2)
            && !spec.getPackage().equals(SmsConnectorOrderDb.StaticConnector.MYSMS.packageName))
         {
            continue;
         }

         // check for sub connectors
         for (ConnectorSpec.SubConnectorSpec subConnector : spec.getSubConnectors())
         {
            // check order table
            boolean exists = false;
            for (SmsConnectorOrder order : connectorOrder)
            {
               if (spec.getPackage().equals(order.getPackageName())
                  && subConnector.getID().equals(order.getSubConnectorId()))
               {
                  exists = true;
                  break;
               }
            }
            if (exists)
            {
               // already created
            }
            else
            {
               // create new sub connector entry
               if (logger.isDebugEnabled())
               {
                  logger.debug("adding order entry for: " + spec.getPackage());
               }
               createOrderEntry(spec, subConnector);
               updated = true;
            }
         }
      }

      // True only when more than one SIM is active and no second-carrier entry was found above.
      if (needsMobileCarrier2)
      {
         SmsConnectorOrder order = new SmsConnectorOrder();
         order.setPackageName(SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_2.packageName);
         order.setSubConnectorId(SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_2.subConnectorId);
         order.setUpdated(true);
         order.setName(App.getContext().getString(R.string.routing_mobile_carrier_2_name));
         order.setSupportsBalance(false);
         createOrderEntry(order);
         updated = true;
      }
      return updated;
   }

   /**
    * Recomputes each entry's display name and balance flag and saves the entries that changed.
    * Static entries take string resources, mysms always supports balance, and other entries take
    * their name from the first spec with the same package.
    */
   private static void checkConnectorData()
   {
      for (SmsConnectorOrder order : connectorOrder)
      {
         boolean updated = false;
         String name = order.getName();
         String newName = "";
         boolean supportsBalance = order.supportsBalance();
         boolean newSupportsBalance = false;

         if (order.isMysms())
         {
            newName = App.getContext().getString(R.string.routing_mysms_name);
            newSupportsBalance = true;
         }
         else if (order.isFriends())
         {
            newName = App.getContext().getString(R.string.routing_mysms_friends_name);
         }
         else if (order.isMobileCarrier())
         {
            newName = App.getContext().getString(R.string.routing_mobile_carrier_name);
         }
         else if (order.isMobileCarrier2())
         {
            newName = App.getContext().getString(R.string.routing_mobile_carrier_2_name);
         }
         else
         {
            for (ConnectorSpec spec : connectorSpecs)
            {
               // Balance support turns true only if the matching spec itself has capability 2.
               if (spec.getPackage().equals(order.getPackageName()) && spec.hasCapabilities((short) 2))
               {
                  newSupportsBalance = true;
               }
               // find matching connector
               if (spec.getPackage().equals(order.getPackageName()))
               {
                  ConnectorSpec.SubConnectorSpec subConnectorSpec = spec.getSubConnector(order.getSubConnectorId());
                  newName = generateName(spec, subConnectorSpec);
                  break;
               }
            }
         }

         // update if name has changed
         if (newName != null && newName.length() > 0 && !newName.equals(name))
         {
            // Any renamed entry invalidates the merged view, because it carries names.
            synchronized (orderList)
            {
               orderList.clear();
            }
            updated = true;
            order.setName(newName);
         }

         // update if supports balance has changed
         if (supportsBalance != newSupportsBalance)
         {
            updated = true;
            order.setSupportsBalance(newSupportsBalance);
         }

         if (updated)
         {
            SmsConnectorOrderDb.save(order);
         }
      }
   }

   /**
    * Builds a new entry for an installed sub connector, names it like checkConnectorData does, and
    * takes balance support from capability 2 of the spec.
    */
   private static void createOrderEntry(ConnectorSpec spec, ConnectorSpec.SubConnectorSpec subConnectorSpec)
   {
      SmsConnectorOrder order = new SmsConnectorOrder();
      order.setPackageName(spec.getPackage());
      order.setSubConnectorId(subConnectorSpec.getID());
      String name;
      if (order.isMysms())
      {
         name = App.getContext().getString(R.string.routing_mysms_name);
      }
      else if (order.isFriends())
      {
         name = App.getContext().getString(R.string.routing_mysms_friends_name);
      }
      else if (order.isMobileCarrier())
      {
         name = App.getContext().getString(R.string.routing_mobile_carrier_name);
      }
      else if (order.isMobileCarrier2())
      {
         name = App.getContext().getString(R.string.routing_mobile_carrier_2_name);
      }
      else
      {
         name = generateName(spec, subConnectorSpec);
      }

      order.setName(name);
      order.setSupportsBalance(spec.hasCapabilities((short) 2));
      createOrderEntry(order);
   }

   /**
    * Get carrier name from my sms connector id (thread save)
    */
   public static String getCarrierName(int smsConnectorId)
   {
      try
      {
         //find matching carrier
         for (SmsConnector con : connectors)
         {
            // Only the first record with this id is looked at; the break below stops the search
            // even when no spec or sub connector matched. Any exception along the way also ends in
            // null.
            if (con.getSmsConnectorId() != smsConnectorId)
            {
               continue;
            }

            //find matching spec
            for (ConnectorSpec spec : connectorSpecs)
            {
               if (spec.getPackage().equals(con.getPackageName()))
               {
                  ConnectorSpec.SubConnectorSpec subspec = spec.getSubConnector(con.getSubConnectorId());
                  if (subspec != null)
                  {
                     return generateName(spec, subspec);
                  }
               }
            }

            break;
         }
      }
      catch (Exception e)
      {
         //NPE, prevent crash
      }

      return null;
   }

   /**
    * The sub connector name is added only when the spec has several sub connectors: spec "Foo"
    * with two subs and sub "Bar" gives "Foo (Bar)", a single sub gives "Foo". A null sub connector
    * spec gives the plain spec name.
    */
   private static String generateName(ConnectorSpec spec, ConnectorSpec.SubConnectorSpec subConnectorSpec)
   {
      String name;
      name = spec.getName();
      if (spec.getSubConnectorCount() > 1 && subConnectorSpec != null)
      {
         name += " (" + subConnectorSpec.getName() + ")";
      }
      return name;
   }

   /**
    * Puts the new entry right after the mobile carrier entry in both the national and the
    * international order. Without a carrier entry, slot 2 is used as the anchor.
    */
   private static void createOrderEntry(SmsConnectorOrder order)
   {
      int createNationalSortId = 2;
      int createInternationalSortId = 2;

      // find mobile carrier sort
      for (SmsConnectorOrder entry : connectorOrder)
      {
         if (entry.isMobileCarrier())
         {
            createNationalSortId = entry.getSortOrderNational();
            createInternationalSortId = entry.getSortOrderInternational();
            break;
         }
      }

      // move the following connectors down one position
      for (SmsConnectorOrder entry : connectorOrder)
      {
         boolean updated = false;
         // Only entries strictly after the anchor move, and each order is handled on its own. With
         // the carrier at national 3 and others at 4 and 5, those become 5 and 6 and the new entry
         // takes 4.
         if (entry.getSortOrderNational() > createNationalSortId)
         {
            entry.setSortOrderNational(entry.getSortOrderNational() + 1);
            updated = true;
         }
         if (entry.getSortOrderInternational() > createInternationalSortId)
         {
            entry.setSortOrderInternational(entry.getSortOrderInternational() + 1);
            updated = true;
         }
         if (updated)
         {
            SmsConnectorOrderDb.save(entry);
         }
      }

      // create the new connector after the mobile carrier connector
      order.setSortOrderNational(createNationalSortId + 1);
      order.setSortOrderInternational(createInternationalSortId + 1);
      connectorOrder.add(order);
      SmsConnectorOrderDb.save(order);
   }

   /**
    * Null input returns null without triggering a load. The first real call loads blocking from
    * the database, without a server refresh.
    */
   public static ConnectorSpec getConnectorSpec(String packageName)
   {
      if (packageName != null)
      {
         if (!initialized)
         {
            blockingUpdate(false, true, false);
         }
         synchronized (SmsConnectorsCache.class)
         {
            for (ConnectorSpec spec : connectorSpecs)
            {
               if (packageName.equals(spec.getPackage()))
               {
                  return spec;
               }
            }
         }
      }
      return null;
   }

   public static List<SmsConnectorOrderData> getConnectorOrderList()
   {
      return getConnectorOrderList(false);
   }

   public static List<SmsConnectorOrderData> getConnectorOrderList(boolean navigation)
   {
      synchronized (orderList)
      {
         // Entries other than friends and the two mobile carriers are included only when a
         // connector record with the same package and sub connector id exists in the database.
         // This holds for mysms too.
         if (orderList.isEmpty())
         {
            final List<SmsConnectorOrder> connectorOrder = SmsConnectorOrderDb.load();
            final List<SmsConnector> connectors = SmsConnectorDb.getConnectors();

            for (SmsConnectorOrder order : connectorOrder)
            {
               SmsConnector foundConnector = null;
               if (!order.isFriends() && !order.isMobileCarrier() && !order.isMobileCarrier2())
               {
                  for (SmsConnector connector : connectors)
                  {
                     if (order.getPackageName().equals(connector.getPackageName())
                        && connector.getSubConnectorId().equals(order.getSubConnectorId()))
                     {
                        foundConnector = connector;
                        break;
                     }
                  }
               }
               if (foundConnector != null || order.isFriends() || order.isMobileCarrier() || order.isMobileCarrier2())
               {
                  orderList.add(new SmsConnectorOrderData(order, foundConnector));
               }
            }
         }
         // Callers get a copy, so the navigation edits below and any changes by the caller leave
         // the cached list unchanged.
         ArrayList<SmsConnectorOrderData> temp = new ArrayList<SmsConnectorOrderData>(orderList);
         if (navigation)
         {
            // For navigation the first mobile carrier row is replaced by an "SMS" copy, and an
            // "MMS" row is inserted at the same index with the same sort orders, so MMS comes
            // before SMS in the result.
            for (int i = 0; i < temp.size(); i++)
            {
               SmsConnectorOrderData order = temp.get(i);
               if (order.isMobileCarrier())
               {
                  SmsConnectorOrder sms = order.getOrder();
                  SmsConnectorOrder smsCopy = new SmsConnectorOrder();
                  smsCopy.setName("SMS");
                  smsCopy.setPackageName(sms.getPackageName());
                  smsCopy.setSortOrderNational(sms.getSortOrderNational());
                  smsCopy.setSortOrderInternational(sms.getSortOrderInternational());
                  temp.set(i, new SmsConnectorOrderData(smsCopy, null));

                  SmsConnectorOrder mms = new SmsConnectorOrder();
                  mms.setName("MMS");
                  mms.setPackageName(SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.packageName);
                  mms.setSortOrderNational(smsCopy.getSortOrderNational());
                  mms.setSortOrderInternational(smsCopy.getSortOrderInternational());
                  temp.add(i, new SmsConnectorOrderData(mms, null));
                  break;
               }
            }
         }
         return temp;
      }
   }

   /**
    * Uses the merged view, which builds it from the database if it was invalidated.
    */
   public static boolean hasConnectorWithBalance()
   {
      List<SmsConnectorOrderData> connectorOrder = getConnectorOrderList();
      for (final SmsConnectorOrderData order : connectorOrder)
      {
         if (order.getOrder().supportsBalance())
         {
            return true;
         }
      }
      return false;
   }

   public static List<SmsConnectorOrderData> getConnectorsWithBalance()
   {
      List<SmsConnectorOrderData> temp = new ArrayList<SmsConnectorOrderData>();
      List<SmsConnectorOrderData> connectorOrder = getConnectorOrderList();
      for (final SmsConnectorOrderData order : connectorOrder)
      {
         if (order.getOrder().supportsBalance())
         {
            temp.add(order);
         }
      }
      // mysms comes first and the rest are ordered by name ignoring case; null entries and null
      // names compare as equal.
      Collections.sort(temp, new Comparator<SmsConnectorOrderData>()
      {
         public int compare(SmsConnectorOrderData o1, SmsConnectorOrderData o2)
         {
            if (o1 == null || o2 == null)
               return 0;
            if (o1.getName() == null || o2.getName() == null)
               return 0;

            if (o1.isMysms())
               return -1;
            if (o2.isMysms())
               return 1;

            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
         }
      });
      return temp;
   }
}
