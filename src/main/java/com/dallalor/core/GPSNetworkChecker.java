/*
 * Checks whether location, GPS and a network (mobile data or wifi) are on, and when any is off
 * shows a dialog that leads to the matching system settings screen. enableGPSLocationWifiNetwork
 * reads the states and picks one message and one settings screen, with a missing network taking
 * precedence over location. It uses the static locationGPSNetwork_opened flag so that at most one
 * dialog is open at a time. Cancel hands control to RecheckOnClickListener, which runs the check
 * again. Settings screens start with WIFI_REQUEST or LOCATION_REQUEST as the request code, which
 * returns to the calling activity's onActivityResult.
 */
package com.dallalor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class GPSNetworkChecker {
    /**
     * Stops dialogs from stacking: set once one is shown, cleared by either of its buttons or when
     * it is cancelled with back or an outside touch.
     */
    public static boolean locationGPSNetwork_opened = false;
    /**
     * Replaced each time a dialog is created.
     */
    public static AlertDialog dialogAlert;
    /**
     * Request codes passed with the settings screens so the result can be told apart on return.
     */
    public static final int LOCATION_REQUEST = 1122;
    public static final int WIFI_REQUEST = 2211;

    public static void enableGPSLocationWifiNetwork(final Activity context) {
        final boolean location=isLocationEnabled(context);
        // "network" here means the active connection is mobile data, while "wifi" only means the
        // wifi radio is switched on.
        boolean network=isMobileDataEnabled(context);
        WifiManager wm  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifi = wm.isWifiEnabled();
        boolean gps=false;

        LocationManager lm = null;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // If isProviderEnabled throws, gps stays false and GPS is treated as off.
        try {
            gps=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        final boolean fnetwork_enabled = network;
        final boolean fgps_enabled = gps;
        final boolean fwifi_enabled = wifi;

        String errorMessage = "";

        // Precedence example: wifi on but GPS off gives "Location Service Not Enabled."; no mobile
        // data and wifi off gives the network message even if GPS is also off.
        if(!fnetwork_enabled && !fwifi_enabled)
            errorMessage = "Network Not Enabled.";
        else if (!fgps_enabled || !location)
            errorMessage = "Location Service Not Enabled.";

        // The flag blocks a second dialog while one is open.
        if (((!location) || (!gps) || (!network && !wifi)) && !locationGPSNetwork_opened) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder.setPositiveButton("Open Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GPSNetworkChecker.locationGPSNetwork_opened = false;
                            // Same precedence as the message, so the button always opens the
                            // screen the message names.
                            if (!fnetwork_enabled && !fwifi_enabled) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                context.startActivityForResult(intent, GPSNetworkChecker.WIFI_REQUEST);
                            } else if (!fgps_enabled || !location) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivityForResult(intent, GPSNetworkChecker.LOCATION_REQUEST);
                            }

                            dialog.dismiss();
                        }
                    });

            // The listener receives the states captured now, not rechecked ones.
            alertDialogBuilder.setNegativeButton("Cancel",
                    new RecheckOnClickListener(fnetwork_enabled, fwifi_enabled, context, fgps_enabled, location));
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    GPSNetworkChecker.locationGPSNetwork_opened = false;
                }
            });

            // If create or show throws, the flag stays false so a later call can try again.
            try {
                GPSNetworkChecker.dialogAlert = alertDialogBuilder.create();
                GPSNetworkChecker.dialogAlert.show();
                // Set only once the dialog shows.
                locationGPSNetwork_opened = true;
            }catch(Exception ex) {}
        }
    }

    private static boolean isLocationEnabled(Context context) {
        boolean isEnabled;

        int locationMode = 0;
        // From KitKat on, the location mode is read; a missing setting leaves 0, which equals
        // LOCATION_MODE_OFF and counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {
            // Before KitKat, location counts as on when the allowed-providers string is non-empty.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);

        }
        return isEnabled;
    }

    private static boolean isMobileDataEnabled(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // True only for an active mobile connection, so it returns false while the device is on
        // wifi.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean isMobile = false;
        if (isConnected) {
            isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return isMobile;
    }

    /**
     * Same checks as enableGPSLocationWifiNetwork without any UI: all of location, GPS and a
     * network must be on.
     */
    public static boolean isEnabledGPSLocationWifiNetwork(Context context) {
        boolean location=isLocationEnabled(context);
        boolean network=isMobileDataEnabled(context);
        WifiManager wm  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifi = wm.isWifiEnabled();
        boolean gps=false;

        LocationManager lm = null;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gps=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        return (location && gps && (network || wifi));
    }

    /**
     * Wifi counts as soon as the radio is enabled, even when it is not connected.
     */
    public static boolean checkForNetwork(Activity context)
    {
        boolean network=isMobileDataEnabled(context);
        WifiManager wm  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifi = wm.isWifiEnabled();
        return (network || wifi);
    }
}
