/*
 * Opens and evolves the app's SQLite database through one shared helper: getInstance lazily builds
 * a single SQLiteOpenHelper, and the platform then calls onCreate for a new file or onUpgrade when
 * the stored version is below DATABASE_VERSION. Both paths call the same private create, alter and
 * drop helpers, so a new install and an upgraded one should end with the same schema. The tables
 * hold contact usage and routing, pending reports, message and contact sync state, multimedia
 * attachments and uploads, SMS connector ordering and an outbox. The connector step reads account
 * preferences through App when upgrading, and forceContactsUpdate writes to them.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Must be raised whenever a versioned step is added to onUpgrade; the last step there needs a
     * new version above 22, so 23 is the lowest value that applies it.
     */
    private static final int    DATABASE_VERSION = 23;
    private static final String DATABASE_NAME    = "androidsms.db";
    
    private static DatabaseHelper instance;
    /**
     * Returns the one shared helper, creating it on the first call with the context given then;
     * later calls ignore their context argument.
     */
    public static DatabaseHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new DatabaseHelper(context);
        
        return instance;
    }
    
    private DatabaseHelper(Context context)
    {
        // A null cursor factory makes the platform use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Builds the latest schema for a new database by replaying the create and alter steps in
     * upgrade order; each ALTER must follow the CREATE of its table, and the trigger must follow
     * message_sync. The rename step for message_sync is not needed because createMessageSyncTable
     * already carries the current CHECK, and connectors are seeded without the mysms row because
     * update is false.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createContactUsageTable(db);
        createContactRoutingTable(db);
        createPendingReportsTable(db);
        contactRoutingAddUpdateColumn(db);
        createMessageSyncTable(db);
        contactRoutingAddA2aColumn(db);
        createContactSyncTable(db);
        createMessageSyncTrigger(db);
        contactRoutingAddInstantOnlyColumn(db);
        createMultimediaTables(db);
        createConnectorTables(db, false);
        createMessageOutboxTable(db);
        multimediaAddErrorColumn(db);
        connectorAddColumns(db);
        messageOutboxAddErrorCodeColumn(db);
    }
    
    /**
     * Applies each versioned step whose boundary lies between oldVersion and newVersion, in
     * ascending order, so an upgrade from 12 to 23 runs every block from the one at 12 onwards.
     * Steps that drop and recreate a table discard its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion <= 1 && newVersion > 1)
        {
            dropContactUsageTable(db);
            createContactUsageTable(db);
        }
        
        if (oldVersion <= 2 && newVersion > 2)
        {
            dropContactRoutingTable(db);
            createContactRoutingTable(db);
        }
        
        if (oldVersion <= 3 && newVersion > 3)
        {
            dropPendingReportsTable(db);
            createPendingReportsTable(db);
        }
        
        // update contact routing
        if (oldVersion <= 4 && newVersion > 4)
        {
            contactRoutingAddUpdateColumn(db);
        }
        
        // message sync
        if (oldVersion <= 7 && newVersion > 5)
        {
            dropMessageSyncTable(db);
            createMessageSyncTable(db);
        }
        
        if (oldVersion <= 8 && newVersion > 8)
        {
            contactRoutingAddA2aColumn(db);
        }
        
        // new message sync table
        if (oldVersion <= 9 && newVersion > 9)
        {
            dropMessageSyncTable(db);
            createMessageSyncTable(db);
        }
        
        // contact sync
        if (oldVersion <= 11 && newVersion > 10)
        {
            dropContactSyncTable(db);
            createContactSyncTable(db);
        }
        
        if (oldVersion <= 12 && newVersion > 12)
        {
            forceContactsUpdate(db);
        }
        
        // create message_sync trigger
        if (oldVersion <= 13 && newVersion > 13)
        {
            createMessageSyncTrigger(db);
        }
        
        if (oldVersion <= 14 && newVersion > 14)
        {
            // The trigger is dropped first because SQLite moves a table's triggers with it on
            // RENAME, and the copy into the new table must not fire it; it is then recreated on
            // the new message_sync.
            dropMessageSyncTrigger(db);
            messageSyncAddIgnoreState(db);
            createMessageSyncTrigger(db);
        }
        
        if (oldVersion <= 15 && newVersion > 15)
        {
            contactRoutingAddInstantOnlyColumn(db);
        }
        
        if (oldVersion <= 16 && newVersion > 16)
        {
            fixDuplicateFriends(db);
        }
        
        if (oldVersion <= 17 && newVersion > 17)
        {
            createMultimediaTables(db);
        }
        
        if (oldVersion <= 18 && newVersion > 18)
        {
            // Passing true adds a mysms row to the order, placed according to the user's current
            // SMS carrier setting.
            createConnectorTables(db, true);
        }
        
        if (oldVersion <= 19 && newVersion > 19)
        {
            createMessageOutboxTable(db);
        }
        
        if (oldVersion <= 20 && newVersion > 20)
        {
            multimediaAddErrorColumn(db);
        }
        
        if (oldVersion <= 21 && newVersion > 21)
        {
            connectorAddColumns(db);
        }
        
        if (oldVersion <= 22 && newVersion > 22)
        {
            messageOutboxAddErrorCodeColumn(db);
        }
    }
    
    private void createContactUsageTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE contact_usage ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "address TEXT NOT NULL," +
                "times_contacted INTEGER DEFAULT (0)," + "last_time_contacted INTEGER DEFAULT (0)" +
                ")");
    }
    
    private void createContactRoutingTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE contact_routing (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "address TEXT NOT NULL," + "carrier INTEGER NOT NULL" + ")");
    }
    
    private void contactRoutingAddUpdateColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE contact_routing" + " ADD last_update INTEGER DEFAULT (0)");
    }
    
    private void createPendingReportsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE pending_reports (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "message_id INTEGER DEFAULT (0)" + ")");
    }
    
    /**
     * The chk_ids constraint ties operation to which ids must be set: 0 and -1 need both
     * message_id and server_message_id, -2 and 1 need message_id, and 2 needs only
     * server_message_id; any other operation value fails the check. Both id columns are UNIQUE,
     * but SQLite lets several rows hold NULL there.
     */
    private void createMessageSyncTable(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE message_sync ("
                        + "  _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "  message_id          INTEGER UNIQUE,"
                        + "  message_date        INTEGER NOT NULL,"
                        + "  thread_id           INTEGER NOT NULL,"
                        + "  server_message_id   INTEGER UNIQUE,"
                        + "  origin              INTEGER,"
                        + "  operation           INTEGER DEFAULT (-1),"
                        + "  CONSTRAINT chk_ids"
                        + "  CHECK ("
                        + "    (operation IN (0, -1) AND server_message_id IS NOT NULL AND message_id IS NOT NULL)"
                        + "                              OR (operation IN (-2, 1) AND message_id IS NOT NULL)"
                        + "                              OR (operation = 2 AND server_message_id IS NOT NULL)"
                        + "))");
    }
    
    private void contactRoutingAddA2aColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE contact_routing" + " ADD a2a_available INTEGER DEFAULT (0)");
    }
    
    private void contactRoutingAddInstantOnlyColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE contact_routing" + " ADD a2a_instant_only INTEGER DEFAULT (1)");
    }
    
    private void createContactSyncTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE contact_sync (" + "  _id                   INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "  server_contact_id     INTEGER UNIQUE," + "  contact_id            INTEGER UNIQUE," + "  name                  TEXT,"
                + "  msisdns               TEXT NOT NULL," + "  groups                TEXT,"
                + "  avatar                BLOB,"
                + "  avatar_mime           TEXT,"
                + "  operation             INTEGER DEFAULT (-1)"
                + ")");
    }
    
    /**
     * Before a row is inserted with a message_id already present, existing rows with that id that
     * also have a server id are kept but detached (message_id set to NULL and operation 2, which
     * the CHECK allows), and the rest are deleted, so the insert no longer hits the UNIQUE
     * constraint. An insert with a NULL message_id never fires it, since NULL never equals
     * anything.
     */
    private void createMessageSyncTrigger(SQLiteDatabase db)
    {
        db.execSQL("  CREATE TRIGGER message_sync_handle_duplicate_message_id"
                + "  BEFORE INSERT ON message_sync"
                + "  FOR EACH ROW"
                + "  WHEN EXISTS (SELECT 1 FROM message_sync WHERE message_id = NEW.message_id)"
                + "  BEGIN"
                + "    UPDATE message_sync"
                + "       SET message_id = NULL,"
                + "           operation = 2"
                + "     WHERE message_id = NEW.message_id"
                + "       AND server_message_id IS NOT NULL;"
                + "    DELETE FROM message_sync"
                + "          WHERE message_id = NEW.message_id;"
                + "  END");
    }
    
    /**
     * Keeps only the row with the smallest _id for each address in contact_routing; for one
     * address stored at _id 3, 7 and 9, rows 7 and 9 are selected and deleted one by one.
     */
    private void fixDuplicateFriends(SQLiteDatabase db)
    {
        Cursor c = db.rawQuery("SELECT _id"
                + "  FROM contact_routing c"
                + " WHERE c._id > (SELECT MIN(c2._id)"
                + "                  FROM contact_routing c2"
                + "                 WHERE c2.address = c.address)", null);
        
        while (c.moveToNext())
        {
            long delId = c.getLong(0);
            db.delete("contact_routing", "_id=?", new String[] { String.valueOf(delId) });
        }
        
        c.close();
    }
    
    /**
     * Creates the attachment, attachment part and upload tables in one step; error_code on parts
     * is added later by multimediaAddErrorColumn, which onCreate also calls.
     */
    private void createMultimediaTables(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE multimedia_attachments ("
                        + "  _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "  conversation_id     INTEGER DEFAULT (-1),"
                        + "  message_id          INTEGER DEFAULT (-1),"
                        + "  carrier             INTEGER DEFAULT (0),"
                        + "  attachment_key      TEXT UNIQUE,"
                        + "  type                INTEGER DEFAULT (1),"
                        + "  error_code          INTEGER DEFAULT (0),"
                        + "  complete            INTEGER DEFAULT (0)"
                        + ")");
        
        db.execSQL(
                "CREATE TABLE multimedia_attachment_parts ("
                        + "  _id                    INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "  attachment_id          INTEGER NOT NULL,"
                        + "  part_id                INTEGER DEFAULT (0),"
                        + "  type                   INTEGER DEFAULT (0),"
                        + "  file_name              TEXT,"
                        + "  preview_size           INTEGER DEFAULT (0),"
                        + "  file_size              INTEGER NOT NULL,"
                        + "  mime_type              TEXT,"
                        + "  preview_uri            TEXT,"
                        + "  data_uri               TEXT,"
                        + "  preview_upload_id      INTEGER DEFAULT (0),"
                        + "  upload_id              INTEGER DEFAULT (0),"
                        + "  uploaded               INTEGER DEFAULT (0)," 
                        + "  preview_url            TEXT,"
                        + "  data_url               TEXT,"
                        + "  complete               INTEGER DEFAULT (0)"
                        + ")");
        
        db.execSQL(
                "CREATE TABLE multimedia_uploads ("
                        + "  _id                  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "  aws_access_key_id    TEXT,"
                        + "  bucket_name          TEXT,"
                        + "  key                  TEXT,"
                        + "  acl                  TEXT,"
                        + "  content_type         TEXT,"
                        + "  content_disposition  TEXT,"
                        + "  storage_class        TEXT,"
                        + "  policy               TEXT,"
                        + "  signature            TEXT"
                        + ")");
    }
    
    private void multimediaAddErrorColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE multimedia_attachment_parts" + " ADD  error_code INTEGER DEFAULT (0)");
    }
    
    /**
     * Creates the connector list and the per-connector sort order, then seeds the order: FRIENDS
     * gets _id 0 and position 1 in both the national and international lists, and MOBILE_CARRIER
     * gets _id 2. With update set, MYSMS gets _id 1, and the stored SMS carrier value decides its
     * positions, pushing the carrier back where needed.
     */
    private void createConnectorTables(SQLiteDatabase db, boolean update)
    {
        db.execSQL(
                "CREATE TABLE sms_connectors ("
                        + "  _id                 INTEGER PRIMARY KEY NOT NULL,"
                        + "  package_name        TEXT NOT NULL,"
                        + "  subconnector_id     TEXT NOT NULL,"
                        + "  name                TEXT NOT NULL,"
                        + "  color               INTEGER NOT NULL,"
                        + "  max_length          INTEGER NOT NULL,"
                        + "  max_recipients      INTEGER NOT NULL,"
                        + "  encodings           INTEGER NOT NULL,"
                        + "  recipient_regex     TEXT,"
                        + "  popular             INTEGER DEFAULT (0)"
                        + ")");
        
        db.execSQL(
                "CREATE TABLE sms_connector_order ("
                        + "  _id                      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "  package_name             TEXT NOT NULL,"
                        + "  subconnector_id          TEXT NOT NULL,"
                        + "  sort_order_national      INTEGER NOT NULL,"
                        + "  sort_order_international INTEGER NOT NULL"
                        + ")");
        
        // insert friends
        SmsConnectorOrderDb.StaticConnector con = SmsConnectorOrderDb.StaticConnector.FRIENDS;
        db.execSQL(String.format("INSERT INTO sms_connector_order VALUES (%d, '%s', '%s', %d, %d)", 0, con.packageName, con.subConnectorId, 1, 1));
        // Next free positions after FRIENDS; the MYSMS step may advance them by one.
        int orderN = 2;
        int orderI = 2;
        
        // insert mysms
        if (update)
        {
            int smsCarrier = App.getAccountPreferences().getSmsCarrier();
            // by default mysms is placed after the mobile carrier
            int mysmsOrderN = orderN + 1;
            int mysmsOrderI = orderI + 1;
            // Carrier value 0 falls through into case 2, putting mysms at 2 in both lists and the
            // carrier at 3 and 3. Value 2 gives mysms 3 national and 2 international, with the
            // carrier at 2 and 3. Any other value keeps mysms at 3 and 3 and the carrier at 2 and
            // 2.
            switch (smsCarrier)
            {
                case 0:
                    mysmsOrderN = orderN;
                    orderN++;
                    // no break
                case 2:
                    mysmsOrderI = orderI;
                    orderI++;
                    break;
                
                default:
                    break;
            }
            
            con = SmsConnectorOrderDb.StaticConnector.MYSMS;
            db.execSQL(String.format("INSERT INTO sms_connector_order VALUES (%d, '%s', '%s', %d, %d)",
                    1, con.packageName, con.subConnectorId, mysmsOrderN, mysmsOrderI));
        }
        
        // insert carrier
        con = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER;
        // Without update this row follows FRIENDS directly at positions 2 and 2, and _id 1 is not
        // used.
        db.execSQL(String.format("INSERT INTO sms_connector_order VALUES (%d, '%s', '%s', %d, %d)",
                2, con.packageName, con.subConnectorId, orderN, orderI));
    }
    
    private void connectorAddColumns(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE sms_connector_order" + " ADD  name  TEXT");
        db.execSQL("ALTER TABLE sms_connector_order" + " ADD  supports_balance  INTEGER DEFAULT(0)");
    }
    
    private void createMessageOutboxTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE message_outbox ("
                + "  _id                INTEGER PRIMARY KEY NOT NULL,"
                + "  request_id         INTEGER DEFAULT (-1),"
                + "  status             INTEGER DEFAULT (0),"
                + "  error_message      TEXT"
                + ")");
    }
    
    private void messageOutboxAddErrorCodeColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE message_outbox"+ " ADD  error_code  INTEGER");
    }
    
    private void dropMessageSyncTrigger(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER message_sync_handle_duplicate_message_id");
    }
    
    private void dropContactUsageTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS contact_usage");
    }
    
    private void dropContactRoutingTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS contact_routing");
    }
    
    private void dropPendingReportsTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS pending_reports");
    }
    
    private void dropMessageSyncTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS message_sync");
    }
    
    private void dropContactSyncTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS contact_sync");
    }
    
    /**
     * Marks every contact_sync row for operation 1 with no server id, and resets the stored last
     * contact sync time to 0 in account preferences.
     */
    private void forceContactsUpdate(SQLiteDatabase db)
    {
        db.execSQL("UPDATE contact_sync SET server_contact_id = NULL, operation = 1");
        App.getAccountPreferences().setLastContactSyncTime(0L);
    }
    
    /**
     * Rebuilds message_sync under the current schema, whose CHECK admits operation -2, by renaming
     * the old table to message_sync_bkp and copying every row across; SELECT * relies on both
     * tables having the same columns in the same order.
     */
    private void messageSyncAddIgnoreState(SQLiteDatabase db)
    {
        // rename table
        db.execSQL("ALTER TABLE message_sync" + " RENAME TO message_sync_bkp");
        // create new message_sync
        createMessageSyncTable(db);
        // copy entries
        db.execSQL("INSERT INTO message_sync SELECT * FROM message_sync_bkp");
    }

    /**
     * Marks rows as ignored (operation -2) only once at least messageSyncLimit rows have a server
     * id, and then only rows dated before the oldest such row. With a limit of 3 and synced rows
     * dated 100, 200 and 300, a row dated 50 is marked and one dated 150 is not. With no synced
     * rows the MIN is NULL, so no row matches.
     */
    public void ignoreNotSyncedMessages(SQLiteDatabase db, final int messageSyncLimit)
    {
        db.execSQL("UPDATE message_sync"
                + "   SET operation = -2"
                + " WHERE (SELECT COUNT (1) FROM message_sync WHERE server_message_id IS NOT NULL) >= "
                + messageSyncLimit
                + "   AND message_date < (SELECT MIN (message_date) FROM message_sync WHERE server_message_id IS NOT NULL)");
    }
}
