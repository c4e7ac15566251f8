/*
 * Drives the BrilaviaCalendar plugin through Host against a calendar provider holding three
 * calendar rows, with the permission granted. It checks which calendars are listed, how repeated
 * syncs count saved and unchanged duties, which batches and targets are rejected, and how
 * iCalendar text is shared through a chooser.
 */
package ch.brilavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class CalendarTest {
  /**
   * The identity that the calendars call reports for calendar 1. Sync needs it to reach that
   * calendar, and another 43-character string gets no_target.
   */
  private static final String IDENTITY = "01OrPe4vx-Wm6b5_1bWdDCE0VdxBoTh4UqFtfQKaexk";
  private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n";
  // 2027-01-04 07:00 to 15:00 and 2027-01-05 13:00 to 21:30, Zurich time.
  private static final long[] DAY_4 = {1799042400000L, 1799071200000L};
  private static final long[] DAY_5 = {1799150400000L, 1799181000000L};

  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // Only row 1 is expected in the calendars list. Row 2 has access level 200 and row 3 has
    // sync_events 0, while their other values match row 1.
    host.calendar(row(1, 700, 1));
    host.calendar(row(2, 200, 1));
    host.calendar(row(3, 700, 0));
    // No request waits yet, so this only grants the permission and returns null.
    host.permission(true);
  }

  private static JSONObject row(int id, int level, int sync) throws Exception {
    return new JSONObject().put("_id", id).put("calendar_displayName", "Anna")
        .put("account_type", "com.google").put("account_name", "anna@example.ch")
        .put("calendar_access_level", level).put("sync_events", sync).put("isPrimary", 1);
  }

  private static JSONObject duty(String date, String title, long[] times) throws Exception {
    return new JSONObject().put("date", date).put("title", title)
        .put("start", times[0]).put("end", times[1]);
  }

  /**
   * Sends one sync to calendar id 1 with a 64-character scope and the given entries, and returns
   * the answer as Host.text formats it.
   */
  private String sync(String identity, JSONObject... entries) throws Exception {
    return Host.text(host.call("BrilaviaCalendar", "sync", new JSONObject().put("id", "1")
        .put("identity", identity).put("scope", "a".repeat(64)).put("entries", new JSONArray(entries))));
  }

  @Test
  public void calendarsListsOnlyWritableSyncedOnes() throws Exception {
    assertEquals("resolved {\"calendars\":[{\"id\":\"1\",\"identity\":\"" + IDENTITY +
        "\",\"name\":\"Anna\",\"provider\":\"Google\",\"account\":\"anna@example.ch\",\"primary\":true}]}",
        Host.text(host.call("BrilaviaCalendar", "calendars", new JSONObject())));
  }

  @Test
  public void syncSavesThenUpdatesOnlyWhatChanged() throws Exception {
    JSONObject day5 = duty("2027-01-05", "Dienst S2", DAY_5);
    // The scope is the same each time. The first batch saves both duties, the second repeats them
    // and leaves both unchanged, and the third saves only the 4 January duty whose title went from
    // F1 to F2.
    assertEquals("resolved {\"saved\":2,\"unchanged\":0,\"failed\":0}",
        sync(IDENTITY, duty("2027-01-04", "Dienst F1", DAY_4), day5));
    assertEquals("resolved {\"saved\":0,\"unchanged\":2,\"failed\":0}",
        sync(IDENTITY, duty("2027-01-04", "Dienst F1", DAY_4), day5));
    assertEquals("resolved {\"saved\":1,\"unchanged\":1,\"failed\":0}",
        sync(IDENTITY, duty("2027-01-04", "Dienst F2", DAY_4), day5));
  }

  @Test
  public void syncRejectsBadBatchesAndOtherTargets() throws Exception {
    // Two duties on the same date make the whole batch invalid.
    assertEquals("rejected invalid_batch", sync(IDENTITY,
        duty("2027-01-04", "Dienst F1", DAY_4), duty("2027-01-04", "Dienst S2", DAY_4)));
    // The date says 5 January while the times fall on 4 January, Zurich time, so this batch is
    // invalid too.
    assertEquals("rejected invalid_batch", sync(IDENTITY, duty("2027-01-05", "Dienst F1", DAY_4)));
    assertEquals("rejected no_target", sync("A".repeat(43), duty("2027-01-04", "Dienst F1", DAY_4)));
  }

  @Test
  public void shareIcalStartsChooserWithReadableStream() throws Exception {
    assertEquals("resolved", Host.text(host.call("BrilaviaCalendar", "shareIcal",
        new JSONObject().put("ics", ICS))));
    Intent chooser = host.started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/calendar", send.getType());
    assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertEquals(ICS, host.read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    // Text lacking the VCALENDAR begin and end lines is refused with the same invalid_batch
    // message.
    assertEquals("rejected invalid_batch", Host.text(host.call("BrilaviaCalendar", "shareIcal",
        new JSONObject().put("ics", "VERSION:2.0\r\n"))));
  }
}
