/*
 * The start: runs MainActivity under Robolectric and plays the web layer, the device and the user
 * from a file of JSON lines (see README.md):
 *   mvn -q test -Dtest=Start -Dcalls=calls.jsonl
 * A line with pluginId, methodName and options is a plugin call; {"calendar":{...}} adds a calendar
 * row to the device's provider; {"permission":true} or false grants or refuses the calendar
 * permission, answering a request that waits. Each answer is printed.
 */
package ch.brilavia.app;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {

  @Test
  public void run() throws Exception {
    Host host = new Host();
    System.out.println("started " + host.activity.getClass().getName());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      JSONObject input = new JSONObject(line);
      if (input.has("calendar")) {
        host.calendar(input.getJSONObject("calendar"));
        System.out.println("calendar row added");
      } else if (input.has("permission")) {
        JSONObject answer = host.permission(input.getBoolean("permission"));
        System.out.println(input.getBoolean("permission") ? "permission granted" : "permission refused");
        if (answer != null) System.out.println(Host.text(answer));
      } else {
        System.out.println(Host.text(host.call(input.getString("pluginId"),
            input.getString("methodName"), input.optJSONObject("options") == null
                ? new JSONObject() : input.getJSONObject("options"))));
      }
      for (Intent started; (started = host.started()) != null; ) print(host, started);
    }
  }

  // Prints what an activity, such as the chooser, was started with and reads a shared stream as the
  // receiving app would.
  private static void print(Host host, Intent started) throws Exception {
    Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    String title = started.getStringExtra(Intent.EXTRA_TITLE);
    System.out.println("started " + started.getAction() + (title == null ? "" : " \"" + title + "\""));
    if (send == null) return;
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    System.out.println("  " + send.getAction() + " " + send.getType() + " " + stream +
        ((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " read grant" : ""));
    System.out.print(host.read(stream));
  }
}
