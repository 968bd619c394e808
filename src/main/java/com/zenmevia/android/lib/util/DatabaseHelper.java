/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. The database
 * holds tables for contacts, messages, calls, multimedia, connectors, the outbox, groups, the
 * blacklist and usage counts. getInstance hands out one shared instance. The framework calls
 * onCreate on a fresh install and onUpgrade when the stored version is below DATABASE_VERSION.
 * onUpgrade runs a chain of version-gated steps inside one transaction. A few steps also change
 * state outside the database: account preferences, the system SMS provider and whether SmsReceiver
 * is enabled.
 */
package com.zenmevia.android.lib.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Telephony;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.SmsReceiver;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;

import java.util.Locale;

import org.apache.log4j.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Logger logger = Logger.getLogger(DatabaseHelper.class);
    private static final String DATABASE_NAME = "androidsms.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion and
     * this value as newVersion. Any new upgrade step needs a gate whose threshold is below the new
     * value.
     */
    private static final int DATABASE_VERSION = 40;
    /**
     * Set lazily by getInstance and then reused. The Context passed on the first call is the one
     * kept; contexts passed on later calls are ignored.
     */
    private static DatabaseHelper instance;
    /**
     * Used only by the two upgrade steps that reach outside the database: the SMS provider update
     * and the enabling of SmsReceiver.
     */
    private final Context context;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // The null CursorFactory selects the framework's default cursors. The database file is
        // opened on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each ALTER step must follow the CREATE of its table. Only add-column steps whose columns
        // are missing from the current CREATE text appear here. The message_sync, contact_sync,
        // multimedia retry, outbox message_sync_id and sms_usage mms columns are already in their
        // CREATE statements, and adding them again would fail with a duplicate column error.
        createContactUsageTable(db);
        createContactRoutingTable(db);
        contactRoutingAddUpdateColumn(db);
        createMessageSyncTable(db);
        contactRoutingAddA2aColumn(db);
        createContactSyncTable(db);
        createMessageSyncTrigger(db);
        contactRoutingAddInstantOnlyColumn(db);
        createMultimediaTables(db);
        // Must come before connectorAddColumns, because its INSERTs give values for exactly the
        // first five columns of sms_connector_order.
        createConnectorTables(db, false);
        createMessageOutboxTable(db);
        outboxAddStatusColumns(db);
        createGroupTable(db);
        createBlacklistTable(db);
        multimediaAddErrorColumn(db);
        connectorAddColumns(db);
        createSmsUsageTable(db);
        createCallSyncTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (logger.isInfoEnabled()) {
            logger.info("Upgrading database from version " + oldVersion + " to " + newVersion);
        }

        // A failure in any step rolls back every step, and the stored version stays at oldVersion,
        // so the whole chain runs again on the next open. Changes to preferences, the SMS provider
        // or component state are not undone by that rollback.
        db.beginTransaction();
        try {
            // Each gate runs its step when oldVersion is at or below the threshold and newVersion
            // is above it. For example, an upgrade from 30 to 40 skips every step with a threshold
            // below 30. It runs the later steps, such as updateSmsUsageTableForMms,
            // multimediaAddRetryColumns and outboxAddStatusColumns.
            if (oldVersion <= 1 && newVersion > 1) {
                dropContactUsageTable(db);
                createContactUsageTable(db);
            }
            if (oldVersion <= 2 && newVersion > 2) {
                dropContactRoutingTable(db);
                createContactRoutingTable(db);
            }
            if (oldVersion <= 4 && newVersion > 4) {
                contactRoutingAddUpdateColumn(db);
            }
            if (oldVersion <= 7 && newVersion > 5) {
                // Dropping and recreating empties message_sync. The new table comes from the
                // current definition, which already has every later column.
                dropMessageSyncTable(db);
                createMessageSyncTable(db);
            }
            if (oldVersion <= 8 && newVersion > 8) {
                contactRoutingAddA2aColumn(db);
            }
            if (oldVersion <= 9 && newVersion > 9) {
                dropMessageSyncTable(db);
                createMessageSyncTable(db);
            }
            if (oldVersion <= 11 && newVersion > 10) {
                dropContactSyncTable(db);
                createContactSyncTable(db);
            }
            if (oldVersion <= 12 && newVersion > 12) {
                forceContactsUpdate(db);
            }
            if (oldVersion <= 13 && newVersion > 13) {
                createMessageSyncTrigger(db);
            }
            if (oldVersion <= 14 && newVersion > 14) {
                // The trigger is dropped before the table is renamed and rebuilt. SQLite keeps a
                // trigger attached to a renamed table, so creating one with the same name would
                // then fail.
                dropMessageSyncTrigger(db);
                messageSyncAddIgnoreState(db);
                createMessageSyncTrigger(db);
            }
            if (oldVersion <= 15 && newVersion > 15) {
                contactRoutingAddInstantOnlyColumn(db);
            }
            if (oldVersion <= 16 && newVersion > 16) {
                fixDuplicateFriends(db);
            }
            if (oldVersion <= 17 && newVersion > 17) {
                createMultimediaTables(db);
            }
            if (oldVersion <= 18 && newVersion > 18) {
                createConnectorTables(db, true);
            }
            if (oldVersion <= 19 && newVersion > 19) {
                createMessageOutboxTable(db);
            }
            if (oldVersion <= 20 && newVersion > 20) {
                multimediaAddErrorColumn(db);
            }
            if (oldVersion <= 21 && newVersion > 21) {
                connectorAddColumns(db);
            }
            if (oldVersion <= 23 && newVersion > 23) {
                dropGroupTable(db);
                createGroupTable(db);
            }
            // The lower bounds on this and later gates skip installs whose table an earlier step
            // in this chain rebuilt from a definition that already has the column.
            if (oldVersion > 11 && oldVersion <= 24 && newVersion > 24) {
                contactSyncAddMsisdnsTypeColumn(db);
            }
            if (oldVersion <= 25 && newVersion > 25) {
                createBlacklistTable(db);
            }
            if (oldVersion <= 27 && newVersion > 27) {
                createSmsUsageTable(db);
            }
            if (oldVersion <= 28 && newVersion > 28) {
                createCallSyncTable(db);
                // Only sets a preference flag. The transaction does not cover it.
                App.getAccountPreferences().setDeviceNeedsUpdate(true);
            }
            if (oldVersion >= 28 && oldVersion <= 30 && newVersion > 30) {
                updateSmsUsageTableForMms(db);
            }
            if (oldVersion >= 18 && oldVersion <= 31 && newVersion > 31) {
                multimediaAddRetryColumns(db);
            }
            if (oldVersion > 14 && (newVersion > 32 & oldVersion <= 32)) {
                // Changes rows in the system SMS provider, not this database. Every provider row
                // with status 33 becomes 47, and every row with status 34 becomes 79.
                updateSmsMessageStatus(context, 33, 47);
                updateSmsMessageStatus(context, 34, 79);
            }
            if (oldVersion <= 33 && newVersion > 33) {
                dropMessageOutboxTable(db);
                createMessageOutboxTable(db);
            }
            if (oldVersion <= 34 && newVersion > 34) {
                deleteCorruptAttachments(db);
            }
            if (oldVersion <= 35 && newVersion > 35) {
                convertMessageSync(db);
                // Inside this gate, the column is added only when oldVersion is 35. Installs at 33
                // or lower already got message_sync_id from the outbox rebuild above.
                if (oldVersion > 34) {
                    outboxAddMessageSyncIdColumn(db);
                }
                // Enables the SmsReceiver component through PackageManagerUtil once message_sync
                // has been converted.
                PackageManagerUtil.enableComponent(context, SmsReceiver.class);
            }
            if (oldVersion > 35 && oldVersion <= 36 && newVersion > 36) {
                try {
                    // DROP TRIGGER without IF EXISTS throws when the trigger is absent. The catch
                    // lets the step go on to add the columns and create the trigger again.
                    dropMessageSyncTrigger(db);
                } catch (Exception e) {
                    logger.debug("ignore missing trigger - we want to recreate it, because of that");
                }
                messageSyncAddMmsMessageIdColumn(db);
                createMessageSyncTrigger(db);
            }
            if (oldVersion > 35 && oldVersion <= 37 && newVersion > 37) {
                messageSyncAddDateStatus(db);
            }
            // Installs at 11 or lower got avatar_id from the contact_sync table rebuilt above.
            if (oldVersion > 11 && oldVersion <= 38 && newVersion > 38) {
                contactSyncAddAvatarId(db);
            }
            if (oldVersion <= 39 && newVersion > 39) {
                outboxAddStatusColumns(db);
            }
            // Reached only if every step returned normally. Without this call, endTransaction
            // rolls back all the steps.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Holds one counter row per address, with both counters starting at 0. address has no UNIQUE
     * constraint.
     */
    private void createContactUsageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact_usage ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "address TEXT NOT NULL,"
                + "times_contacted INTEGER DEFAULT (0),"
                + "last_time_contacted INTEGER DEFAULT (0))");
    }

    private void dropContactUsageTable(SQLiteDatabase db) {
        // IF EXISTS lets the rebuild steps run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS contact_usage");
    }


    /**
     * address has no UNIQUE constraint. fixDuplicateFriends removes repeated addresses once,
     * during upgrade.
     */
    private void createContactRoutingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact_routing ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "address TEXT NOT NULL,"
                + "carrier INTEGER NOT NULL)");
    }

    private void dropContactRoutingTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS contact_routing");
    }

    /**
     * ALTER TABLE ADD fails if the column already exists, so each add step may run only once per
     * install. The onCreate sequence and the onUpgrade gates keep to that.
     */
    private void contactRoutingAddUpdateColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE contact_routing"
                + " ADD last_update INTEGER DEFAULT (0)");
    }

    private void contactRoutingAddA2aColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE contact_routing ADD a2a_available INTEGER DEFAULT (0)");
    }

    private void contactRoutingAddInstantOnlyColumn(SQLiteDatabase db) {
        // Unlike the other flag columns here, rows default to 1. That includes rows that exist
        // when the column is added.
        db.execSQL("ALTER TABLE contact_routing ADD a2a_instant_only INTEGER DEFAULT (1)");
    }


    private void createMessageSyncTable(SQLiteDatabase db) {
        // The chk_ids CHECK ties server_operation to which id must be set. Value 1 needs a
        // store_message_id, values -1, 0 and 2 need a server_message_id, and -2 needs neither. For
        // example, a row with server_operation -1 and a NULL server_message_id is rejected. SQLite
        // treats NULLs as distinct under UNIQUE (store_message_id, store_type), so any number of
        // rows may have a NULL store_message_id.
        db.execSQL("CREATE TABLE message_sync ("
                + "  _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  store_message_id    INTEGER,"
                + "  message_date        INTEGER NOT NULL,"
                + "  date_status         INTEGER DEFAULT NULL,"
                + "  thread_id           INTEGER NOT NULL,"
                + "  server_message_id   INTEGER UNIQUE,"
                + "  address             TEXT,"
                + "  body                TEXT,"
                + "  folder              INTEGER,"
                + "  read                INTEGER DEFAULT (1),"
                + "  locked              INTEGER,"
                + "  origin              INTEGER,"
                + "  status              INTEGER,"
                + "  mms_message_id      TEXT,"
                + "  attachment_id       INTEGER DEFAULT(0),"
                + "  store_type          INTEGER,"
                + "  store_operation     INTEGER,"
                + "  server_operation    INTEGER DEFAULT (-1),"
                + "  UNIQUE (store_message_id, store_type),"
                + "  CONSTRAINT chk_ids  CHECK ("
                + "    (server_operation IN (1) AND store_message_id IS NOT NULL)"
                + "                              OR (server_operation IN (-1, 0, 2) AND server_message_id IS NOT NULL)"
                + "                              OR (server_operation IN (-2)))"
                + ")");
    }

    private void dropMessageSyncTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS message_sync");
    }

    private void messageSyncAddIgnoreState(SQLiteDatabase db) {
        // Renames the table to message_sync_bkp and creates a fresh one. If the copy fails, this
        // is logged and the step continues with an empty table, and message_sync_bkp is left in
        // place.
        db.execSQL("ALTER TABLE message_sync RENAME TO message_sync_bkp");
        createMessageSyncTable(db);
        try {
            db.execSQL("INSERT INTO message_sync SELECT name, ort, time('', minute, hour) FROM message_sync_bkp");
        } catch (Exception e) {
            logger.info("unable to copy message sync entries");
        }
    }

    private void messageSyncAddMmsMessageIdColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message_sync ADD mms_message_id TEXT");
        db.execSQL("ALTER TABLE message_sync ADD attachment_id INTEGER DEFAULT (0)");
    }

    private void convertMessageSync(SQLiteDatabase db) {
        // Dropping the trigger first keeps the rename from carrying it along, which would block
        // recreating it under the same name.
        try {
            dropMessageSyncTrigger(db);
        } catch (Exception e) {
            logger.info("unable to drop message sync trigger");
        }
        db.execSQL("ALTER TABLE message_sync RENAME TO message_sync_old");
        createMessageSyncTable(db);

        try {
            // Copies rows that have a message_id, using it as both _id and store_message_id.
            // store_type becomes 1 when message_id exceeds 1073741824 and 0 otherwise. For
            // example, message_id 1073741825 gives store_type 1, and message_id 500 gives 0. A
            // constraint failure aborts the whole statement, which is then logged and skipped.
            db.execSQL("INSERT INTO message_sync (_id, store_message_id, message_date, thread_id, server_message_id, origin, store_type, server_operation)" +
                    " SELECT message_id, message_id, message_date, thread_id, server_message_id, origin, CASE WHEN message_id>1073741824 THEN 1 ELSE 0 END, operation FROM message_sync_old" +
                    " WHERE message_id IS NOT NULL");
        } catch (Exception e) {
            logger.info("unable to copy mms messages");
        }
        try {
            // Rows without a message_id get a new _id and a NULL store_message_id. They pass
            // chk_ids only with server_operation -2, or with -1, 0 or 2 plus a server_message_id.
            db.execSQL("INSERT INTO message_sync (store_message_id, message_date, thread_id, server_message_id, origin, server_operation)" +
                    " SELECT message_id, message_date, thread_id, server_message_id, origin, operation FROM message_sync_old" +
                    " WHERE message_id IS NULL");
        } catch (Exception e) {
            logger.info("unable to copy sms messages");
        }
        // The trigger is created after both copies, so the copied rows do not go through duplicate
        // handling.
        createMessageSyncTrigger(db);
        db.execSQL("DROP TABLE message_sync_old");
    }

    private void messageSyncAddDateStatus(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message_sync ADD date_status         INTEGER DEFAULT NULL");
    }

    private void createContactSyncTable(SQLiteDatabase db) {
        // server_contact_id and contact_id are UNIQUE but nullable, so any number of rows may lack
        // either id.
        db.execSQL("CREATE TABLE contact_sync ("
                + "  _id                   INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  server_contact_id     INTEGER UNIQUE,"
                + "  contact_id            INTEGER UNIQUE,"
                + "  name                  TEXT,"
                + "  msisdns               TEXT NOT NULL,"
                + "  msisdns_type          TEXT,"
                + "  groups                TEXT,"
                + "  avatar_id             INTEGER DEFAULT (0),"
                + "  operation             INTEGER DEFAULT (-1)"
                + ")");
    }

    private void dropContactSyncTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS contact_sync");
    }

    private void contactSyncAddAvatarId(SQLiteDatabase db) {
        // Both DROPs share one try, so if the first fails the second is skipped. Either way, the
        // step goes on to add avatar_id.
        try {
            db.execSQL("ALTER TABLE contact_sync DROP avatar");
            db.execSQL("ALTER TABLE contact_sync DROP avatar_mime");
        } catch (Exception e) {
            logger.warn("unable to drop avatar columns", e);
        }
        db.execSQL("ALTER TABLE contact_sync ADD avatar_id     INTEGER DEFAULT (0)");
    }

    private void fixDuplicateFriends(SQLiteDatabase db) {
        // For each address, keeps the row with the lowest _id and deletes every other row, one
        // delete per cursor row. For example, rows 3, 7 and 9 sharing an address leave only row 3.
        final Cursor duplicateEntries = db.rawQuery("SELECT _id"
                + "  FROM contact_routing c WHERE c._id > (SELECT MIN(c2._id)"
                + "                  FROM contact_routing c2"
                + "                 WHERE c2.address = c.address)", null);

        while (duplicateEntries.moveToNext()) {
            db.delete("contact_routing", "_id=?", new String[]{String.valueOf(duplicateEntries.getLong(0))});
        }
        duplicateEntries.close();
    }

    private void forceContactsUpdate(SQLiteDatabase db) {
        // Clears every server_contact_id, sets operation to 1 on every row, and resets the last
        // contact sync time in preferences to 0. The preference change is outside the transaction.
        db.execSQL("UPDATE contact_sync SET server_contact_id = NULL, operation = 1");
        App.getAccountPreferences().setLastContactSyncTime(0L);
    }


    private void createMessageSyncTrigger(SQLiteDatabase db) {
        // Before an insert whose (store_message_id, store_type) pair already exists, it changes
        // the existing row. A row with a server_message_id is kept with a NULL store_message_id
        // and server_operation 2; any other matching row is deleted. The insert then no longer
        // breaks the UNIQUE pair. The UPDATE must run first, because the DELETE no longer matches
        // rows whose id it set to NULL.
        db.execSQL("  CREATE TRIGGER message_sync_handle_duplicate_message_id"
                + "  BEFORE INSERT ON message_sync"
                + "  FOR EACH ROW"
                + "  WHEN EXISTS (SELECT 1 FROM message_sync WHERE store_message_id = NEW.store_message_id AND store_type = NEW.store_type)"
                + "  BEGIN"
                + "    UPDATE message_sync"
                + "       SET store_message_id = NULL,"
                + "           server_operation = 2"
                + "     WHERE store_message_id = NEW.store_message_id AND store_type = NEW.store_type"
                + "       AND server_message_id IS NOT NULL;"
                + "    DELETE FROM message_sync"
                + "          WHERE store_message_id = NEW.store_message_id AND store_type = NEW.store_type;"
                + "  END");
    }

    private void dropMessageSyncTrigger(SQLiteDatabase db) {
        // Has no IF EXISTS, so it throws when the trigger is missing. convertMessageSync and the
        // version 36 step catch that.
        db.execSQL("DROP TRIGGER message_sync_handle_duplicate_message_id");
    }


    private void createMultimediaTables(SQLiteDatabase db) {
        // attachment_key is UNIQUE but nullable. multimedia_attachment_parts.attachment_id is NOT
        // NULL but has no foreign key constraint.
        db.execSQL("CREATE TABLE multimedia_attachments ("
                + "  _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  conversation_id     INTEGER DEFAULT (-1),"
                + "  message_id          INTEGER DEFAULT (-1),"
                + "  carrier             INTEGER DEFAULT (0),"
                + "  attachment_key      TEXT UNIQUE,"
                + "  type                INTEGER DEFAULT (1),"
                + "  error_code          INTEGER DEFAULT (0),"
                + "  complete            INTEGER DEFAULT (0),"
                + "  retry_count         INTEGER DEFAULT (0),"
                + "  retry_on            INTEGER DEFAULT(0)"
                + ")");

        db.execSQL("CREATE TABLE multimedia_attachment_parts ("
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

        db.execSQL("CREATE TABLE multimedia_uploads ("
                + "  _id                  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  aws_access_key_id    TEXT,"
                + "  bucket_name          TEXT,"
                + "  key                  TEXT,"
                + "  acl                  TEXT,"
                + "  content_type         TEXT,"
                + "  content_disposition  TEXT,"
                + "  storage_class        TEXT,"
                + "  policy               TEXT,"
                + "  signature            TEXT,"
                + "  created_on           INTEGER DEFAULT(0)"
                + ")");
    }

    private void deleteCorruptAttachments(SQLiteDatabase db) {
        // Deletes only parts that have neither a mime_type nor a file_name. A part with either one
        // set is kept.
        db.execSQL("DELETE FROM multimedia_attachment_parts WHERE mime_type IS NULL AND file_name IS NULL");
    }

    private void multimediaAddErrorColumn(SQLiteDatabase db) {
        // Adds error_code to the parts table only. multimedia_attachments already has error_code
        // in its CREATE.
        db.execSQL("ALTER TABLE multimedia_attachment_parts ADD  error_code INTEGER DEFAULT (0)");
    }

    private void multimediaAddRetryColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE multimedia_attachments ADD retry_count INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE multimedia_attachments ADD retry_on INTEGER DEFAULT(0)");

        db.execSQL("ALTER TABLE multimedia_uploads ADD created_on INTEGER DEFAULT (0)");
        // Stamps every existing upload with the upgrade time in milliseconds. Rows inserted later
        // get created_on 0 unless the insert sets it.
        db.execSQL("UPDATE multimedia_uploads SET created_on = " + System.currentTimeMillis());
    }


    private void createConnectorTables(SQLiteDatabase db, boolean update) {
        // sms_connectors has no AUTOINCREMENT, so a row inserted without an _id gets one from
        // SQLite's rowid.
        db.execSQL("CREATE TABLE sms_connectors ("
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

        db.execSQL("CREATE TABLE sms_connector_order ("
                + "  _id                      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  package_name             TEXT NOT NULL,"
                + "  subconnector_id          TEXT NOT NULL,"
                + "  sort_order_national      INTEGER NOT NULL,"
                + "  sort_order_international INTEGER NOT NULL"
                + ")");

        // Adds two fixed rows: _id 0 for FRIENDS and _id 2 for MOBILE_CARRIER, with sort orders 1
        // and 2 in both the national and international columns. Locale.US keeps %d in plain ASCII
        // digits.
        db.execSQL(String.format(Locale.US, "INSERT INTO sms_connector_order VALUES (%d, '%s', '%s', %d, %d)",
                0,
                SmsConnectorOrderDb.StaticConnector.FRIENDS.packageName,
                SmsConnectorOrderDb.StaticConnector.FRIENDS.subConnectorId,
                1,
                1));

        db.execSQL(String.format(Locale.US, "INSERT INTO sms_connector_order VALUES (%d, '%s', '%s', %d, %d)",
                2,
                SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.packageName,
                SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.subConnectorId,
                2,
                2));
    }

    private void dropMessageOutboxTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS message_outbox");
    }

    private void createMessageOutboxTable(SQLiteDatabase db) {
        // Every numeric outbox column defaults to 0. The request and status columns come from
        // outboxAddStatusColumns.
        db.execSQL("CREATE TABLE message_outbox ("
                + "  _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  message_id         INTEGER DEFAULT (0),"
                + "  message_sync_id    INTEGER DEFAULT (0),"
                + "  send_date          INTEGER DEFAULT (0),"
                + "  queue_date         INTEGER DEFAULT (0),"
                + "  error_code         INTEGER DEFAULT (0),"
                + "  upload_attachment  INTEGER DEFAULT (0),"
                + "  retry_count        INTEGER DEFAULT (0),"
                + "  sending            INTEGER DEFAULT (0),"
                + "  remote             INTEGER DEFAULT (0),"
                + "  type               INTEGER DEFAULT (0),"
                + "  carrier            INTEGER DEFAULT (0),"
                + "  attachment_key     TEXT"
                + ")");
    }

    /**
     * The annotation silences lint for the Telephony classes, which need API level 19.
     */
    @SuppressLint("NewApi")
    private void updateSmsMessageStatus(Context context, int oldStatus, int newStatus) {
        final ContentValues content = new ContentValues(1);
        content.put(Telephony.TextBasedSmsColumns.STATUS, newStatus);
        // The old status is written straight into the WHERE text instead of passed as a selection
        // argument.
        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, content, Telephony.TextBasedSmsColumns.STATUS + "=" + oldStatus, null);
    }

    private void outboxAddMessageSyncIdColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message_outbox ADD  message_sync_id INTEGER DEFAULT (0)");
    }

    /**
     * The request, send state and error text MessageOutboxDb keeps for each row; a row without
     * them is pending (status 0) and no outside request asked for it (request id -1).
     */
    private void outboxAddStatusColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message_outbox ADD  request_id INTEGER DEFAULT (-1)");
        db.execSQL("ALTER TABLE message_outbox ADD  status INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE message_outbox ADD  error_message TEXT");
    }


    private void connectorAddColumns(SQLiteDatabase db) {
        // Existing rows get a NULL name and a supports_balance of 0.
        db.execSQL("ALTER TABLE sms_connector_order ADD  name  TEXT");
        db.execSQL("ALTER TABLE sms_connector_order ADD  supports_balance  INTEGER DEFAULT(0)");
    }


    private void contactSyncAddMsisdnsTypeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE contact_sync ADD  msisdns_type TEXT");
    }


    private void createGroupTable(SQLiteDatabase db) {
        // _id has no AUTOINCREMENT, so an insert either supplies it or gets a rowid from SQLite.
        db.execSQL("CREATE TABLE groups ("
                + "  _id                  INTEGER PRIMARY KEY NOT NULL,"
                + "  name                 TEXT NOT NULL,"
                + "  users                INTEGER NOT NULL"
                + ")");
    }

    private void dropGroupTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS groups");
    }


    private void createBlacklistTable(SQLiteDatabase db) {
        // msisdn is the primary key, so the table holds one row per number. Inserting the same
        // msisdn again fails unless the insert uses a conflict clause.
        db.execSQL("CREATE TABLE blacklist ("
                + "  msisdn               TEXT PRIMARY KEY NOT NULL,"
                + "  type                 INTEGER NOT NULL"
                + ")");
    }


    private void createSmsUsageTable(SQLiteDatabase db) {
        // Every column is NOT NULL without a default, so each insert must supply all five. On
        // installs upgraded through updateSmsUsageTableForMms, the mms columns instead allow NULL
        // and default to 0.
        db.execSQL("CREATE TABLE sms_usage ("
                + "  _id                  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  timestamp            INTEGER NOT NULL,"
                + "  sms                  INTEGER NOT NULL,"
                + "  remote               INTEGER NOT NULL,"
                + "  mms                  INTEGER NOT NULL,"
                + "  remote_mms           INTEGER NOT NULL"
                + ")");
    }

    private void updateSmsUsageTableForMms(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE sms_usage ADD   mms                  INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE sms_usage ADD   remote_mms           INTEGER DEFAULT (0)");
    }


    private void createCallSyncTable(SQLiteDatabase db) {
        // The CHECK requires a server_call_id for operation -1, 0 or 2, and requires it to be NULL
        // for operation 1. Operation -2 needs neither. For example, operation 1 with
        // server_call_id 5 is rejected.
        db.execSQL("CREATE TABLE call_sync ("
                + "  _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "  call_id             INTEGER UNIQUE,"
                + "  server_call_id      INTEGER UNIQUE,"
                + "  date                INTEGER NOT NULL,"
                + "  address             TEXT NOT NULL,"
                + "  read                INTEGER DEFAULT (0),"
                + "  incoming            INTEGER DEFAULT (0),"
                + "  duration            INTEGER DEFAULT (0),"
                + "  status              INTEGER DEFAULT (0),"
                + "  operation           INTEGER DEFAULT (-1),"
                + "  CONSTRAINT chk_ids  CHECK ("
                + "    (operation IN (-1, 0, 2) AND server_call_id IS NOT NULL)"
                + "                              OR (operation = 1 AND server_call_id IS NULL)"
                + "                              OR (operation = -2)"
                + ")"
                + ")");

        // Works like the message_sync trigger but matches on call_id alone. A matching row that
        // has a server_call_id is kept with a NULL call_id and operation 2; any other matching row
        // is deleted.
        db.execSQL("  CREATE TRIGGER call_sync_handle_duplicate_call_id" +
                "  BEFORE INSERT ON call_sync" +
                "  FOR EACH ROW" +
                "  WHEN EXISTS (SELECT 1 FROM call_sync WHERE call_id = NEW.call_id)" +
                "  BEGIN" +
                "    UPDATE call_sync" +
                "       SET call_id = NULL," +
                "           operation = 2" +
                "     WHERE call_id = NEW.call_id" +
                "       AND server_call_id IS NOT NULL;" +
                "    DELETE FROM call_sync" +
                "          WHERE call_id = NEW.call_id;" +
                "  END");
    }
}
