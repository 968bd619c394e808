/*
 * Stores MMS PDU bytes as temporary files in the app cache directory, one file per message id, and
 * lets other components open those files by content URI. The static helpers write, read and delete
 * the file directly. writePduToFile returns the URI that openFile maps back to that same file
 * through getPduFile. Each table-style operation (query, insert, update, delete) throws
 * UnsupportedOperationException. The file helpers log failures and return null or do nothing
 * instead of throwing.
 */
package com.zenmevia.android.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenmevia.android.lib.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class MmsPduProvider extends ContentProvider {

    private static Logger logger = Logger.getLogger(MmsPduProvider.class);

    public MmsPduProvider() {
    }

    /**
     * File.delete returning false for a missing file is ignored. Only exceptions are logged.
     */
    public static void deletePduFile(Context aContext, long aMessageId) {
        try {
            getPduFile(aContext, aMessageId).delete();
        } catch (Exception e) {
            logger.error("unable to delete pdu file", e);
        }
    }

    public static Uri getContentUri() {
        Uri result = Uri.parse("content://" + App.getContext().getPackageName() + ".provider.MmsPduProvider");
        return result;
    }

    public static Uri getContentUri(long aPduId) {
        Uri result = ContentUris.withAppendedId(getContentUri(), aPduId);
        return result;
    }

    private static File getPduFile(Context aContext, long aMessageId) {
        // returns a temporary file for the given message id
        File result = new File(aContext.getCacheDir(), "pdu-" + aMessageId + ".tmp");
        return result;
    }

    /**
     * Translates ContentResolver mode strings into ParcelFileDescriptor flags. For example, "wa"
     * becomes write-only, create and append. "rw" omits truncate, so bytes past the new data
     * remain. Any other string throws IllegalArgumentException, which openFile passes on.
     */
    private static int modeToMode(String aMode) {
        int result;
        if ("r".equals(aMode)) {
            result = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(aMode) || "wt".equals(aMode)) {
            result = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(aMode)) {
            result = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(aMode)) {
            result = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(aMode)) {
            result = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + aMode);
        }
        return result;
    }

    /**
     * Copies the whole file into memory in 1 KB chunks until read returns -1. A missing file or
     * I/O error is logged and yields null rather than an exception.
     */
    public static byte[] readPduFromFile(Context aContext, long aMessageId) {
        byte[] result;
        try {
            File file = getPduFile(aContext, aMessageId);
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.close();
            result = outputStream.toByteArray();
        } catch (Exception e) {
            result = null;
            logger.error("unable to read pdu from file", e);
        }
        return result;
    }

    /**
     * FileOutputStream truncates any existing file for the id before writing. A null aPdu, or any
     * write error, is caught and returns null instead of a URI.
     */
    public static Uri writePduToFile(Context aContext, long aMessageId, byte[] aPdu) {
        Uri result;
        try {
            File file = getPduFile(aContext, aMessageId);
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            outputStream.write(aPdu, 0, aPdu.length);
            outputStream.flush();
            outputStream.close();
            result = getContentUri(aMessageId);
        } catch (Exception e) {
            result = null;
            logger.error("unable to write pdu to file", e);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.pdu";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // ContentUris.parseId reads the last path segment as a long. A non-numeric segment throws
        // NumberFormatException.
        long messageId = ContentUris.parseId(uri);
        // Opening a missing file in "r" mode throws FileNotFoundException. The write modes create
        // it.
        ParcelFileDescriptor result = ParcelFileDescriptor.open(getPduFile(getContext(), messageId), modeToMode(mode));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
