/*
 * Exposes three calls to the web layer: listing writable, synced device calendars; writing a batch
 * of day-keyed duty events into one of them; and sharing an iCalendar text through the system
 * chooser. calendars returns each calendar's row id together with a SHA-256 identity, and sync
 * writes only when both still match a writable calendar. Each event is keyed by a custom app URI
 * built from the scope and the date, so a resent day updates or skips its event instead of adding
 * a second one. sync is synchronized, so two batches cannot interleave their lookup-then-insert
 * steps.
 */
package ch.brilavia.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "BrilaviaCalendar",
    permissions = @Permission(alias = "calendar", strings = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})
)
public final class BrilaviaCalendar extends Plugin {
  private static final String PACKAGE = "ch.brilavia.app";
  private static final String ZONE = "Europe/Zurich";
  // The contributor access level is kept as a string because content provider selection
  // arguments are strings.
  private static final String WRITE_LEVEL =
      Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
  // Used by both the listing query and targetExists, so any calendar the user is offered passes
  // the same filter when a batch arrives.
  private static final String WRITABLE =
      CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND " +
      CalendarContract.Calendars.SYNC_EVENTS + "=1";
  // Column order is relied on by index: 0 id, 1 name, 2 account type, 3 account name, 4 primary,
  // both here and in identity.
  private static final String[] FIELDS = {
      CalendarContract.Calendars._ID,
      CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
      CalendarContract.Calendars.ACCOUNT_TYPE,
      CalendarContract.Calendars.ACCOUNT_NAME,
      CalendarContract.Calendars.IS_PRIMARY
  };

  @PluginMethod
  public void calendars(PluginCall call) {
    if (getPermissionState("calendar") != PermissionState.GRANTED) {
      // Boolean.TRUE.equals keeps a null flag from unboxing. A non-interactive call never shows a
      // permission dialog.
      if (!Boolean.TRUE.equals(call.getBoolean("interactive", false))) {
        call.reject("permission");
        return;
      }
      // The request continues in calendarPermission once the user answers.
      requestPermissionForAlias("calendar", call, "calendarPermission");
      return;
    }
    calendarPermission(call);
  }

  @PermissionCallback
  private void calendarPermission(PluginCall call) {
    // Checked again because this also runs as the permission callback, where the user may have
    // refused.
    if (getPermissionState("calendar") != PermissionState.GRANTED) {
      call.reject("permission");
      return;
    }
    try (Cursor cursor = resolver().query(
        CalendarContract.Calendars.CONTENT_URI, FIELDS, WRITABLE, new String[]{WRITE_LEVEL}, null)) {
      // A null cursor means the calendar provider could not be reached.
      if (cursor == null) {
        call.reject("calendar_unavailable");
        return;
      }
      JSArray out = new JSArray();
      while (cursor.moveToNext()) {
        JSObject item = new JSObject();
        item.put("id", cursor.getString(0));
        item.put("identity", identity(cursor));
        item.put("name", cursor.getString(1));
        item.put("provider", "com.google".equals(cursor.getString(2)) ? "Google" : cursor.getString(2));
        item.put("account", cursor.getString(3));
        item.put("primary", cursor.getInt(4) == 1);
        out.put(item);
      }
      JSObject result = new JSObject();
      result.put("calendars", out);
      call.resolve(result);
    } catch (Exception ignored) {
      call.reject("calendar_unavailable");
    }
  }

  @PluginMethod
  public synchronized void sync(PluginCall call) {
    if (getPermissionState("calendar") != PermissionState.GRANTED) {
      call.reject("permission");
      return;
    }
    String id = call.getString("id", "");
    String identity = call.getString("identity", "");
    String scope = call.getString("scope", "");
    JSArray entries = call.getArray("entries");
    // The id must fit Long.parseLong in upsert. 43 characters is the unpadded URL-safe Base64
    // length of a 32-byte SHA-256 digest. The scope must be 64 lowercase hex characters, and a
    // batch holds 1 to 40 entries.
    if (!id.matches("[0-9]{1,18}") || !identity.matches("[A-Za-z0-9_-]{43}") ||
        !scope.matches("[a-f0-9]{64}") || entries == null || entries.length() < 1 || entries.length() > 40) {
      call.reject("invalid_batch");
      return;
    }
    List<Duty> duties = new ArrayList<>();
    HashSet<String> dates = new HashSet<>();
    // Every entry is parsed before anything is written, so one malformed entry or a repeated date
    // rejects the whole batch with no events changed.
    try {
      for (int i = 0; i < entries.length(); i++) {
        Duty duty = new Duty(entries.getJSONObject(i));
        // Two entries on one date would map to the same event URI, so duplicates make the batch
        // invalid.
        if (!dates.add(duty.date)) throw new IllegalArgumentException();
        duties.add(duty);
      }
    } catch (Exception ignored) {
      call.reject("invalid_batch");
      return;
    }
    try {
      if (!targetExists(id, identity)) {
        call.reject("no_target");
        return;
      }
      int saved = 0, unchanged = 0, failed = 0;
      for (Duty duty : duties) {
        // A failing entry is counted and the loop goes on, so the result can report partial
        // success.
        try {
          if (upsert(id, scope, duty)) saved++; else unchanged++;
        } catch (Exception ignored) {
          failed++;
        }
      }
      JSObject result = new JSObject();
      result.put("saved", saved);
      result.put("unchanged", unchanged);
      result.put("failed", failed);
      call.resolve(result);
    } catch (Exception ignored) {
      call.reject("calendar_unavailable");
    }
  }

  @PluginMethod
  public void shareIcal(PluginCall call) {
    String ics = call.getString("ics", "");
    // The text is capped at 320,000 characters and must be framed by the CRLF-terminated VCALENDAR
    // begin and end lines.
    if (ics.length() > 320_000 || !ics.startsWith("BEGIN:VCALENDAR\r\n") ||
        !ics.endsWith("END:VCALENDAR\r\n")) {
      call.reject("invalid_batch");
      return;
    }
    // Each share gets its own UUID directory. Directories older than 24 hours are removed; the
    // known file is deleted first because File.delete removes only empty directories.
    File root = new File(getContext().getCacheDir(), "calendar-share");
    File[] old = root.listFiles();
    if (old != null) for (File dir : old) {
      if (dir.isDirectory() && dir.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
        new File(dir, "Brilavia.ics").delete();
        dir.delete();
      }
    }
    File dir = new File(root, UUID.randomUUID().toString());
    File file = new File(dir, "Brilavia.ics");
    try {
      if (!dir.mkdirs()) throw new IllegalStateException();
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(ics.getBytes(StandardCharsets.UTF_8));
      }
      // The content URI authority is the package name followed by ".fileprovider".
      Uri uri = FileProvider.getUriForFile(
          getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/calendar");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      // The clip data together with the read grant flag lets the receiving app open the content
      // URI.
      send.setClipData(ClipData.newRawUri("Brilavia.ics", uri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // startActivity runs on the UI thread, and the call resolves once the chooser is launched,
      // not when a target is picked.
      getActivity().runOnUiThread(() -> {
        try {
          getActivity().startActivity(Intent.createChooser(send, "iCal teilen"));
          call.resolve();
        } catch (Exception ignored) {
          call.reject("share_unavailable");
        }
      });
    } catch (Exception ignored) {
      call.reject("share_unavailable");
    }
  }

  private ContentResolver resolver() {
    return getContext().getContentResolver();
  }

  // URL-safe SHA-256 fingerprint of the calendar id, account type and account name.
  private static String identity(Cursor cursor) throws Exception {
    // The id, account type and account name are joined with newlines before hashing.
    String value = cursor.getString(0) + "\n" + cursor.getString(2) + "\n" + cursor.getString(3);
    return Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  // Returns false when the calendar is gone, no longer meets WRITABLE, or its id now hashes to a
  // different identity.
  private boolean targetExists(String id, String identity) throws Exception {
    try (Cursor cursor = resolver().query(CalendarContract.Calendars.CONTENT_URI, FIELDS,
        WRITABLE + " AND " + CalendarContract.Calendars._ID + "=?",
        new String[]{WRITE_LEVEL, id}, null)) {
      return cursor != null && cursor.moveToFirst() && identity.equals(identity(cursor));
    }
  }

  // Returns true after an insert or a changed update and false when the stored event already
  // matches; it throws on any other outcome, which sync counts as failed.
  private boolean upsert(String calendarId, String scope, Duty duty) throws Exception {
    String uri = "brilavia://roster/" + scope + "/" + duty.date;
    String selection = CalendarContract.Events.CALENDAR_ID + "=? AND " +
        CalendarContract.Events.CUSTOM_APP_PACKAGE + "=? AND " +
        CalendarContract.Events.CUSTOM_APP_URI + "=? AND " +
        CalendarContract.Events.DELETED + "=0";
    String[] selectionArgs = {calendarId, PACKAGE, uri};
    ContentValues values = new ContentValues();
    values.put(CalendarContract.Events.TITLE, duty.title);
    values.put(CalendarContract.Events.DTSTART, duty.start);
    values.put(CalendarContract.Events.DTEND, duty.end);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, ZONE);
    values.put(CalendarContract.Events.EVENT_END_TIMEZONE, ZONE);
    try (Cursor cursor = resolver().query(CalendarContract.Events.CONTENT_URI,
        new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
        selection, selectionArgs, null)) {
      if (cursor == null) throw new IllegalStateException();
      if (cursor.moveToFirst()) {
        long id = cursor.getLong(0);
        boolean same = duty.title.equals(cursor.getString(1)) && duty.start == cursor.getLong(2) &&
            duty.end == cursor.getLong(3);
        // More than one matching event leaves the target ambiguous, so nothing is changed.
        if (cursor.moveToNext()) throw new IllegalStateException();
        if (same) return false;
        Uri event = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        // The update repeats the ownership selection, so an event that stopped matching since the
        // query gives a count other than 1.
        if (resolver().update(event, values, selection, selectionArgs) != 1)
          throw new IllegalStateException();
        return true;
      }
    }
    // The calendar and owner columns are set only on insert; an update leaves them as they were.
    values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
    values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, PACKAGE);
    values.put(CalendarContract.Events.CUSTOM_APP_URI, uri);
    if (resolver().insert(CalendarContract.Events.CONTENT_URI, values) == null)
      throw new IllegalStateException();
    return true;
  }

  private static final class Duty {
    final String date;
    final String title;
    final long start;
    final long end;

    Duty(JSONObject value) throws Exception {
      date = value.getString("date");
      title = value.getString("title");
      start = value.getLong("start");
      end = value.getLong("end");
      // The date is formatted in the Zurich zone, so start must fall on the given calendar day
      // there.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone(ZONE));
      // The title must be "Dienst " plus 1 to 24 allowed characters, and the duration must be
      // positive and at most 27 hours (97,200,000 ms). A start at 23:30 Zurich time on the day
      // before the given date formats to that earlier day and is rejected.
      if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ||
          !title.matches("Dienst [A-Za-z0-9 ./-]{1,24}") || end <= start ||
          end - start > 27L * 60 * 60 * 1000 || !date.equals(format.format(new Date(start)))) {
        throw new IllegalArgumentException();
      }
    }
  }
}
