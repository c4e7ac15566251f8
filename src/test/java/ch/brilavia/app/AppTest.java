/*
 * Starts MainActivity through Host and checks that the bridge holds both plugins and that, before
 * the calendar permission is granted, a calendars call is answered with a rejection rather than
 * left waiting on a permission request.
 */
package ch.brilavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class AppTest {

  @Test
  public void startsWithBothPlugins() {
    Host host = new Host();
    assertNotNull(host.activity.getBridge().getPlugin("BrilaviaCalendar"));
    assertNotNull(host.activity.getBridge().getPlugin("BrilaviaSession"));
  }

  @Test
  public void calendarsWithoutPermissionRejects() throws Exception {
    Host host = new Host();
    assertEquals("rejected permission",
        Host.text(host.call("BrilaviaCalendar", "calendars", new JSONObject())));
  }
}
