/*
 * Cancel-button handler for the settings dialog. It clears the open flag, runs the check again at
 * once when no network was on, and schedules another check 5 seconds later when GPS or location
 * was off. Both decisions use the states captured when the dialog was built.
 */
package com.dallalor.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

class RecheckOnClickListener implements DialogInterface.OnClickListener {
    private final boolean fnetwork_enabled;
    private final boolean fwifi_enabled;
    private final Activity context;
    private final boolean fgps_enabled;
    private final boolean location_enabled;

    RecheckOnClickListener(boolean fnetwork_enabled, boolean fwifi_enabled, Activity context, boolean fgps_enabled,
                           boolean location_enabled) {
        this.fnetwork_enabled = fnetwork_enabled;
        this.fwifi_enabled = fwifi_enabled;
        this.context = context;
        this.fgps_enabled = fgps_enabled;
        this.location_enabled = location_enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Cleared first so the re-run below is allowed to show a new dialog.
        GPSNetworkChecker.locationGPSNetwork_opened = false;

        // Both branches can run; with no network and GPS off, one dialog shows now and the delayed
        // check shows another only if the flag is clear by then.
        if (!fnetwork_enabled && !fwifi_enabled) {
            GPSNetworkChecker.enableGPSLocationWifiNetwork(context);
        }

        if (!fgps_enabled || !location_enabled) {
            try{
                // The Handler is bound to the current thread's looper, the main thread for dialog
                // clicks, so the recheck runs there too.
                Handler handler = new Handler();
                handler.postDelayed(new RecheckRunnable(context), 5000);
            }catch (Exception ex) {}
        }
    }
}
