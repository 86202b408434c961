/*
 * Holds app-wide state in static fields and wraps SharedPrefs reads and writes for the login
 * flags, the Facebook id, the email and the name. Each getter and setter builds a new SharedPrefs
 * from the passed Context and uses a fixed key string, so a value written by one setter is read
 * back only by the getter using the same key. The static fields last only as long as the process
 * and are shared by every caller. The nested User class keeps one user's fields the same way.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dallalor.obj.Preference_Result;
import com.dallalor.searchcity.SearchCityResult;

import java.util.ArrayList;

public class GenVars {


    public static String city;
    public static String state;
    public static String zip;
    /**
     * country starts as "us", while city, state and zip start null.
     */
    public static String country = "us";

    /**
     * The app's server and the Facebook Graph host that every request is built on; runs and tests
     * point them at the stand-ins on this machine.
     */
    public static String serverUrl = "https://api.example";
    public static String facebookGraphUrl = "https://graph.facebook.com/";

    public static String get_fb_id(Context con) {
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        return sharedPrefs.getPref("fb_id");
    }

    public static void set_fb_id(Context con, String fb_id){
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        sharedPrefs.setPref("fb_id",fb_id);
    }

    public static boolean get_logged_in(Context con) {
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        return sharedPrefs.getPrefBool("logged_in");
    }

    public static void set_logged_in(Context con,boolean logged_in){
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        sharedPrefs.setPrefBool("logged_in",logged_in);
    }


    /**
     * The login type is stored as a boolean under "loggedType", so only two kinds of login can be
     * told apart.
     */
    public static boolean get_loggedType(Context con) {
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        return sharedPrefs.getPrefBool("loggedType");
    }

    public static void set_loggedType(Context con,boolean loggedtype){
        SharedPrefs sharedPrefs = new SharedPrefs(con);
        sharedPrefs.setPrefBool("loggedType",loggedtype);
    }

    /**
     * getDeviceId returns this as-is when it holds a non-empty string; otherwise it looks the id
     * up again on every call.
     */
    static String deviceID;
    public static String getDeviceId(Context mContext) {
        if(deviceID!=null&&!deviceID.isEmpty())return deviceID;
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = tm.getDeviceId();
        if(tmDevice == null){
            // fall back to the hardware serial when no telephony id is available
            tmDevice = "" + Build.SERIAL;
        }

        return tmDevice;
    }

    public static ArrayList<SearchCityResult> RECENTS;
    public static MainActivity mainActivity;
    public static ArrayList<Integer> notificationIDs;

    public static Preference_Result preferences;
    public static String currentLocationParam;
    public static String old_zip;
    public static boolean loaded_alert;
    public static boolean wallet_from_lock;
    /**
     * All of User's fields are static, so only one user's id, password, session, receipt email and
     * birthday exist per process, while email and full name are read and written through
     * SharedPrefs under "email" and "full_name".
     */
    public static class User{
        public static int id;
        public static String password;
        public static String session_id;
        public static String receipt_email;

        public static String get_email(Context con) {
            SharedPrefs sharedPrefs = new SharedPrefs(con);
            return sharedPrefs.getPref("email");
        }

        public static void set_email(Context con,String email){
            SharedPrefs sharedPrefs = new SharedPrefs(con);
            sharedPrefs.setPref("email",email);
        }

        public static String get_name(Context con) {
            SharedPrefs sharedPrefs = new SharedPrefs(con);
            return sharedPrefs.getPref("full_name");
        }

        public static void set_name(Context con, String name){
            SharedPrefs sharedPrefs = new SharedPrefs(con);
            sharedPrefs.setPref("full_name",name);
        }

       public static String birthday;
    }

}
