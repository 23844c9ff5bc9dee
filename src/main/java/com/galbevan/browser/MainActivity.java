/*
 * Starts the Capacitor bridge activity with the GhostShield plugin registered.
 */
package com.galbevan.browser;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge from the registered plugins.
    registerPlugin(GhostShieldPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
