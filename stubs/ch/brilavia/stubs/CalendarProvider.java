/*
 * Stand-in for the device's calendar provider at content://com.android.calendar, which Robolectric
 * lacks. It keeps a Calendars and an Events table in an in-memory SQLite database, with the columns
 * that BrilaviaCalendar reads and writes, and answers query, insert and update on
 * content://com.android.calendar/<table>[/<id>] with the projection, selection and arguments
 * given. The start and the tests register it with Robolectric.setupContentProvider.
 */
package ch.brilavia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public final class CalendarProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, " +
        "account_type TEXT, account_name TEXT, calendar_access_level INTEGER, " +
        "sync_events INTEGER, isPrimary INTEGER)");
    db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, " +
        "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, " +
        "customAppPackage TEXT, customAppUri TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
    return true;
  }

  // Maps calendars and events to their tables; any other path is unknown.
  private static String table(Uri uri) {
    List<String> path = uri.getPathSegments();
    if (path.isEmpty()) throw new IllegalArgumentException(uri.toString());
    switch (path.get(0)) {
      case "calendars": return "Calendars";
      case "events": return "Events";
      default: throw new IllegalArgumentException(uri.toString());
    }
  }

  // A row URI narrows the selection to its id, which goes in as the first argument.
  private static String where(Uri uri, String selection) {
    if (uri.getPathSegments().size() < 2) return selection;
    return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
  }

  private static String[] args(Uri uri, String[] selectionArgs) {
    if (uri.getPathSegments().size() < 2) return selectionArgs;
    String[] given = selectionArgs == null ? new String[0] : selectionArgs;
    String[] all = new String[given.length + 1];
    all[0] = Long.toString(ContentUris.parseId(uri));
    System.arraycopy(given, 0, all, 1, given.length);
    return all;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db.insert(table(uri), null, values);
    return id < 0 ? null : ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException();
  }
}
