package com.dallalor.core;

import android.app.Activity;

/**
 * Re-runs the full check, which shows the dialog again if anything is still off.
 */
class RecheckRunnable implements Runnable {

    final RecheckOnClickListener owner;
    private final Activity context;

    RecheckRunnable(RecheckOnClickListener owner, Activity context) {
        this.owner=owner;
        this.context = context;
    }

    @Override
    public void run()
    {

        GPSNetworkChecker.enableGPSLocationWifiNetwork(context);
    }
}
