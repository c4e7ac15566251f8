/*
 * Saves, loads and clears a value through the BrilaviaSession plugin and inspects the shared
 * preferences it writes, where the value sits Base64-encoded under the key box.
 */
package ch.brilavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class SessionTest {
  private final Host host = new Host();
  private final SharedPreferences stored =
      host.activity.getSharedPreferences("ch.brilavia.session.v1", Context.MODE_PRIVATE);

  private String call(String method, String value) throws Exception {
    return Host.text(host.call("BrilaviaSession", method,
        value == null ? new JSONObject() : new JSONObject().put("value", value)));
  }

  @Test
  public void savesEncryptedLoadsAndClears() throws Exception {
    assertEquals("resolved", call("save", "token"));
    // The box must not contain the saved text as is.
    assertFalse(stored.getString("box", "").contains("token"));
    assertEquals("resolved {\"value\":\"token\"}", call("load", null));
    assertEquals("resolved", call("clear", null));
    // After clear, load resolves with no data at all, not with an empty value.
    assertEquals("resolved", call("load", null));
  }

  @Test
  public void rejectsLongValueAndDropsAlteredBox() throws Exception {
    assertEquals("rejected secure_storage", call("save", "x".repeat(1025)));
    assertEquals("resolved", call("save", "token"));
    byte[] box = Base64.decode(stored.getString("box", ""), Base64.NO_WRAP);
    // Flipping the low bit of the last byte alters the box. Load then resolves with nothing, and
    // the box is removed from storage.
    box[box.length - 1] ^= 1;
    stored.edit().putString("box", Base64.encodeToString(box, Base64.NO_WRAP)).commit();
    assertEquals("resolved", call("load", null));
    assertFalse(stored.contains("box"));
  }
}
