/*
 * Checks how ContentResolverUtil turns provider failures into return values. FailingProvider is
 * registered under the authority in URI. It throws a database exception from query, insert and
 * update, and throws IllegalArgumentException from query whenever a selection is passed. The first
 * test expects null, null and -1 on database failure. The second expects an argument error to pass
 * through to the caller.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContentResolverUtilTest extends AppTestBase {

  /**
   * Its authority must match the one given to setupContentProvider, or the resolver finds no
   * provider.
   */
  private static final Uri URI = Uri.parse("content://failing/rows");

  /** A provider whose database fails, or which rejects the selection it is given. */
  public static class FailingProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Any non-null selection is rejected whatever it contains, so a rejected filter and a broken
      // database can each be triggered on their own.
      if (selection != null) {
        throw new IllegalArgumentException("unknown column in " + selection);
      }
      throw new SQLiteException("database is locked");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      throw new SQLiteException("disk full");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new SQLiteException("disk full");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }
  }

  @Test
  public void failingDatabaseGivesTheValuesCallersCheckFor() {
    Robolectric.setupContentProvider(FailingProvider.class, "failing");
    Application context = RuntimeEnvironment.getApplication();

    // With no selection the provider throws SQLiteException, which query turns into null.
    assertNull(ContentResolverUtil.query(context, URI, null, null, null, null));
    assertNull(ContentResolverUtil.insert(context.getContentResolver(), URI, new ContentValues()));
    // update reports the failure as -1, not as a row count of zero.
    assertEquals(-1, ContentResolverUtil.update(context.getContentResolver(), URI, new ContentValues(), null, null));
  }

  // ContactApi retries its group query without the filter when the provider rejects the filter.
  @Test(expected = IllegalArgumentException.class)
  public void rejectedQueryReachesTheCaller() {
    Robolectric.setupContentProvider(FailingProvider.class, "failing");

    // The non-null selection makes the provider throw IllegalArgumentException, which the test
    // expects to escape the util unchanged.
    ContentResolverUtil.query(RuntimeEnvironment.getApplication().getContentResolver(), URI, null, "summ_phones>0", null, null);
  }
}
