/*
 * Static helpers over three SharedPreferences stores. A private file named by the pref_key_system
 * string holds the typed get, set, delete and contains entries. A private file named by
 * pref_key_app holds the registration token and the push-permission flags. The default shared
 * preferences back the DefaultPreference methods. Each overload that takes an int turns it into a
 * key with context.getString and delegates to the String overload, so both forms address the same
 * entry. Writes use apply, which updates memory at once and writes to disk in the background.
 */
package org.zenritro.authenticator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.zenritro.authenticator.R;

public class Preference
{
    /**
     * Takes a boxed Boolean; a null value throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public static void setBooleanPreference(
            final Context context,
            final int id,
            final Boolean value )
    {
        setBooleanPreference( context, context.getString( id ), value );
    }

    public static void setBooleanPreference(
            final Context context,
            final String key,
            final Boolean value )
    {
        // The file name comes from a string resource, so changing that resource value would point
        // every system-store method at a different, empty file.
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( key, value );
        // apply reports no failure; a read right after it already sees the new value in memory.
        editor.apply();
    }

    public static boolean getBooleanPreference(
            final Context context,
            final int id )
    {
        return getBooleanPreference( context, context.getString( id ) );
    }

    /**
     * An absent key reads as false. Reading a key stored with another type throws
     * ClassCastException from SharedPreferences.
     */
    public static boolean getBooleanPreference(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );
        return prefs.getBoolean( key, false );
    }

    public static void setStringPreference(
            final Context context,
            final int id,
            final String value )
    {
        setStringPreference( context, context.getString( id ), value );
    }

    /**
     * Passing null as value removes the key, per the SharedPreferences editor contract, so a later
     * get returns "".
     */
    public static void setStringPreference(
            final Context context,
            final String key,
            final String value )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key, value );
        editor.apply();
    }

    public static String getStringPreference(
            final Context context,
            final int id )
    {
        return getStringPreference( context, context.getString( id ) );
    }

    public static String getStringPreference(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );
        // Returns "" for an absent key, so it cannot tell an absent key from a stored empty
        // string; systemPreferenceContains can.
        return prefs.getString( key, "" );
    }

    public static void setIntegerPreference(
            final Context context,
            final int id,
            final Integer value )
    {
        setIntegerPreference( context, context.getString( id ), value );
    }

    public static void setIntegerPreference(
            final Context context,
            final String key,
            final Integer value )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( key, value );
        editor.apply();
    }

    /**
     * Returns a boxed Integer that is never null here, since getInt falls back to 0.
     */
    public static Integer getIntegerPreference(
            final Context context,
            final int id )
    {
        return getIntegerPreference( context, context.getString( id ) );
    }

    public static Integer getIntegerPreference(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );
        return prefs.getInt( key, 0 );
    }

    /**
     * Takes a primitive long, so unlike the boxed setters it cannot receive null.
     */
    public static void setLongPreference(
            final Context context,
            final String key,
            final long value )
    {
        SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( key, value );
        editor.apply();
    }

    public static long getLongPreference(
            final Context context,
            final int id )
    {
        return getLongPreference( context, context.getString( id ) );
    }

    public static long getLongPreference(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );
        // An absent key reads as 0L.
        return prefs.getLong( key, 0 );
    }

    public static void deleteSystemPreference(
            final Context context,
            final int id )
    {
        deleteSystemPreference( context, context.getString( id ) );
    }

    /**
     * Removes only from the system store. Removing an absent key has no effect beyond the apply.
     */
    public static void deleteSystemPreference(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_system ),
            Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove( key );
        editor.apply();
    }

    /**
     * Reads the pref_key_reg_token entry from the app store, not the system store, so
     * deleteSystemPreference does not touch it; "" means no token is stored.
     */
    public static String getGda( final Context context )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_app ),
            Context.MODE_PRIVATE );
        return prefs.getString( context.getString( R.string.pref_key_reg_token ), "" );
    }

    /**
     * Writes the same app-store entry that getGda reads; a null token removes it.
     */
    public static void setGda(
            final Context context,
            final String token )
    {
        final SharedPreferences prefs = context.getSharedPreferences(
            context.getString( R.string.pref_key_app ), Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString( context.getString( R.string.pref_key_reg_token ),
            token );
        editor.apply();
    }

    /**
     * Both push-permission flags live in the app store and read as false until set.
     */
    public static boolean isPushPermissionIgnored(
            final Context context )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_app ),
            Context.MODE_PRIVATE );

        return prefs.getBoolean(
            context.getString( R.string.pref_key_push_perm_never ), false );
    }

    public static void setPushPermissionIgnored(
            final Context context,
            final boolean flag )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                .getResources().getString( R.string.pref_key_app ),
            Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( context.getString(
            R.string.pref_key_push_perm_never ), flag );
        editor.apply();
    }

    public static boolean isPushPermissionPreviouslyAsked(
            final Context context )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                        .getResources().getString( R.string.pref_key_app ),
                Context.MODE_PRIVATE );

        return prefs.getBoolean(
                context.getString( R.string.pref_key_push_perm_asked ), false );
    }

    public static void setPushPermissionPreviouslyAsked(
            final Context context,
            final boolean flag )
    {
        final SharedPreferences prefs = context.getSharedPreferences( context
                        .getResources().getString( R.string.pref_key_app ),
                Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( context.getString(
                R.string.pref_key_push_perm_asked ), flag );
        editor.apply();
    }

    public static Boolean systemPreferenceContains(
            final Context context,
            final int id )
    {
        return systemPreferenceContains( context,
            context.getString( id ) );
    }

    /**
     * Checks only the system store; a key held in the app store or the default store is not seen.
     */
    public static Boolean systemPreferenceContains(
            final Context context,
            final String key )
    {
        final SharedPreferences prefs = context.getSharedPreferences(
            context.getString( R.string.pref_key_system ),
                Context.MODE_PRIVATE );
        return prefs.contains( key );
    }

    public static Boolean defaultPreferenceContains(
            final Context context,
            final int id )
    {
        return defaultPreferenceContains( context,
            context.getString( id ) );
    }

    /**
     * Checks the default shared preferences, the same store the DefaultPreference setters and
     * getters use.
     */
    public static Boolean defaultPreferenceContains(
            final Context context,
            final String key )
    {
        return PreferenceManager.getDefaultSharedPreferences(
            context ).contains( key );
    }

    public static void setBooleanDefaultPreference(
            final Context context,
            final int id,
            final Boolean value )
    {
        setBooleanDefaultPreference( context, context.getString( id ), value );
    }

    public static void setBooleanDefaultPreference(
            final Context context,
            final String key,
            final Boolean value )
    {
        final SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences( context );

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( key, value );
        editor.apply();
    }

    public static Boolean getBooleanDefaultPreference(
            final Context context,
            final int id )
    {
        return getBooleanDefaultPreference( context, context.getString( id ) );
    }

    /**
     * Lets the caller choose the default; the overloads without defValue fall back to false.
     */
    public static Boolean getBooleanDefaultPreference(
            final Context context,
            final int id,
            final boolean defValue )
    {
        return getBooleanDefaultPreference( context, context.getString( id ),
                defValue );
    }

    public static Boolean getBooleanDefaultPreference(
            final Context context,
            final String key )
    {
        return getBooleanDefaultPreference( context, key,
                false );
    }

    /**
     * Every boolean read from the default store ends here, whichever overload was called.
     */
    public static Boolean getBooleanDefaultPreference(
            final Context context,
            final String key,
            final boolean defValue )
    {
        final SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences( context );
        return prefs.getBoolean( key, defValue );
    }
}
