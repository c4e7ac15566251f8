/*
 * Registers both custom plugins before the Capacitor bridge activity runs its own onCreate setup.
 */
package ch.brilavia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(BrilaviaSession.class);
    registerPlugin(BrilaviaCalendar.class);
    super.onCreate(savedInstanceState);
  }
}
