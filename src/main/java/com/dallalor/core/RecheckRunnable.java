/*
 * Runs the settings check again for the held activity; it is used as the delayed recheck after
 * Cancel.
 */
package com.dallalor.core;

import android.app.Activity;

class RecheckRunnable implements Runnable {

    private final Activity context;

    RecheckRunnable(Activity context) {
        this.context = context;
    }

    @Override
    public void run()
    {

        GPSNetworkChecker.enableGPSLocationWifiNetwork(context);
    }
}
