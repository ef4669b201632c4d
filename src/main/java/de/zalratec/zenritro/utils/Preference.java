/*
 * Static helpers that read and write settings in three SharedPreferences stores: the private file
 * named by pref_key_system, the private file named by pref_key_app, which holds only the
 * pref_key_reg_token entry used by getGda and setGda, and the default shared preferences. Each int
 * overload resolves the resource ID to its string and delegates to the String overload, so both
 * forms address the same key. Writes use apply(), which updates the in-memory store at once and
 * saves to disk in the background; missing keys read as false or "" unless a default is passed.
 */
package de.zalratec.zenritro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.zalratec.zenritro.R;

public class Preference {

    public static void setBooleanPreference(Context context, int resID, Boolean value) {
        setBooleanPreference(context,context.getString(resID),value);
    }

    public static void setBooleanPreference(Context context, String name, Boolean value) {
        // The system store is looked up by its resource name on every call rather than held in a
        // field.
        SharedPreferences systemPreference = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_system), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = systemPreference.edit();
        editor.putBoolean(name, value);
        editor.apply();

    }

    public static boolean getBooleanPreference(Context context, int resID) {
        return getBooleanPreference(context,context.getString(resID));
    }

    public static boolean getBooleanPreference(Context context, String name) {
        SharedPreferences systemPreference = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_system), Context.MODE_PRIVATE);
        // A missing key reads as false, the same as a stored false; systemPreferenceContains tells
        // the two apart.
        return systemPreference.getBoolean(name, false);
    }

    public static void setStringPreference(Context context, int resID, String value) {
        setStringPreference(context,context.getString(resID),value);
    }

    public static void setStringPreference(Context context, String name, String value) {
        SharedPreferences systemPreference = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_system), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = systemPreference.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public static String getStringPreference(Context context, int resID) {
        return getStringPreference(context,context.getString(resID));
    }

    public static String getStringPreference(Context context, String name) {
        SharedPreferences systemPreference = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_system), Context.MODE_PRIVATE);
        // A missing key reads as "", the same as a stored empty string.
        return systemPreference.getString(name, "");
    }

    public static void deleteSystemPreference(Context context, int resID) {
        deleteSystemPreference(context,context.getString(resID));
    }

    public static void deleteSystemPreference(Context context, String name) {
        SharedPreferences systemPreference = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_system), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = systemPreference.edit();
        editor.remove(name);
        editor.apply();
    }

    /**
     * This reads the app file, not the system file, so the system helpers cannot see or delete
     * this value.
     */
    public static String getGda(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.pref_key_app), Context.MODE_PRIVATE);
        return pref.getString(context.getString(R.string.pref_key_reg_token), "");
    }

    public static void setGda(Context context, String gda) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.pref_key_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.pref_key_reg_token), gda);
        editor.apply();
    }

    public static Boolean systemPreferenceContains(Context context, int resID) {
        return systemPreferenceContains(context,context.getString(resID));
    }

    public static Boolean systemPreferenceContains(Context context, String key) {
        return context.getSharedPreferences(context.getString(R.string.pref_key_system), Context.MODE_PRIVATE).contains(key);
    }

    public static Boolean defaultPreferenceContains(Context context, int resID) {
        return defaultPreferenceContains(context,context.getString(resID));
    }

    public static Boolean defaultPreferenceContains(Context context, String key) {
        // The default store is separate from the system file, so the same key can exist in both
        // with different values.
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public static void setBooleanDefaultPreference(Context context, int resID, Boolean value) {
        setBooleanDefaultPreference(context,context.getString(resID),value);
    }

    public static void setBooleanDefaultPreference(Context context, String name, Boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public static Boolean getBooleanDefaultPreference(Context context, int resID) {
        return getBooleanDefaultPreference(context,context.getString(resID));
    }

    public static Boolean getBooleanDefaultPreference(Context context, int resID, boolean defaultValue) {
        return getBooleanDefaultPreference(context,context.getString(resID), defaultValue);
    }

    public static Boolean getBooleanDefaultPreference(Context context, String name) {
        return getBooleanDefaultPreference(context,name, false);
    }

    /**
     * Only this overload lets the caller choose the value returned for a missing key; the others
     * pass false.
     */
    public static Boolean getBooleanDefaultPreference(Context context, String name, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(name, defaultValue);
    }
}
