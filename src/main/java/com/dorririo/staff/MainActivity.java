/*
 * Runs the Capacitor bridge activity, registering the updater plugin before super.onCreate so the
 * bridge created there includes it.
 */
package com.dorririo.staff;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.dorririo.staff.updater.AppUpdaterPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
