/*
 * Plays, under Robolectric, what surrounds the app: the device (its system WebView, its calendar
 * provider and AndroidKeyStore from stubs/, the calendar permission and the user's answer to a
 * request) and the web layer, which posts each plugin call to the bridge's androidBridge interface
 * as the web layer's postMessage does and reads the answer that the bridge hands to
 * window.Capacitor.fromNative.
 */
package ch.brilavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import ch.brilavia.stubs.AndroidKeyStore;
import ch.brilavia.stubs.CalendarProvider;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Host {
  private static final String[] CALENDAR = {
      Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

  final MainActivity activity;
  private final MessageHandler bridge;
  private final ShadowWebView webView;
  private ShadowActivity.PermissionsRequest answered;
  private int callbacks;

  Host() {
    Security.addProvider(new AndroidKeyStore());
    Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    // The device's system WebView, whose version the bridge checks before it loads the web layer.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView view = activity.getBridge().getWebView();
    webView = shadowOf(view);
    bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  /**
   * Posts one call and runs the main looper until its answer comes back, which it returns as the
   * object that fromNative receives, or null when the call waits on a permission request.
   */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = Integer.toString(++callbacks);
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
    return answer(id);
  }

  private JSONObject answer(String id) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      if (looper.isIdle()) {
        if (requested() != null) return null;
        Thread.sleep(5);
        continue;
      }
      looper.runOneTask();
      String script = webView.getLastEvaluatedJavascript();
      if (script == null || !script.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
      if (id.equals(result.getString("callbackId"))) return result;
    }
    throw new IllegalStateException("no answer to call " + id);
  }

  // The permission request that the app made and the user has not answered yet, or null.
  private ShadowActivity.PermissionsRequest requested() {
    ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
    return last == answered ? null : last;
  }

  /**
   * Grants or refuses the calendar permission. A request that waits is answered the same way, and
   * the answer to the call that made it, the last call so far, is returned; otherwise null.
   */
  JSONObject permission(boolean granted) throws Exception {
    if (granted) shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
    else shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
    ShadowActivity.PermissionsRequest request = requested();
    if (request == null) return null;
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return answer(Integer.toString(callbacks));
  }

  // Adds a row to the device's calendar provider, as the device's sync would.
  void calendar(JSONObject row) {
    ContentValues values = new ContentValues();
    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
      String key = keys.next();
      values.put(key, row.opt(key).toString());
    }
    activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
  }

  // The activity that the app started last, such as the share chooser, or null.
  Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  // Reads a shared content URI as the receiving app would.
  String read(Uri uri) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String text(JSONObject answer) throws Exception {
    if (answer == null) return "waiting for the permission answer";
    if (answer.optBoolean("success")) {
      return answer.has("data") ? "resolved " + answer.getJSONObject("data") : "resolved";
    }
    return "rejected " + answer.getJSONObject("error").optString("message");
  }
}
