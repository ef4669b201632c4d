/*
 * Static helpers for the activities and workflows. They derive asset and layout names from an
 * activity's class, show toasts, check connectivity, find the running activity by reflection,
 * detect a secure lock screen, and read and write rating and feedback flags through Preference.
 * getClassName produces the lower-underscore name used for both the properties file and the layout
 * resource. The feedback flag is the only value fetched over the network; a separate thread writes
 * it when the fetch finishes.
 */
package org.zenritro.authenticator.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.CaseFormat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.zenritro.authenticator.R;
import org.zenritro.authenticator.services.NetworkManager;

/**
 * General purpose utility class for user interactions.
 */
public class Utils {
    public static Properties getPropertiesFor(Activity activity) {
        // The file name comes from getClassName, so an activity class MainActivity loads
        // "main_activity.properties" from the assets.
        return new AssetsPropertyReader(activity).getProperties(getClassName(activity.getClass()) + ".properties");
    }

    /**
     * Retrieve the R.abc.def id for this activity's layout.
     */
    public static int getViewId(Activity activity) {
        final Resources resources = activity.getResources();
        // Looks the layout up by name at run time, so ValidateChallengeActivity resolves to the
        // layout "validate_challenge_activity"; Resources.getIdentifier returns 0 when no such
        // layout exists.
        return resources.getIdentifier(Utils.getClassName(activity.getClass()), "layout", activity.getPackageName());
    }

    public static void popup(Activity activity, int stringId) {
        popup(activity, activity.getString(stringId));
    }

    public static void popup(Activity activity, String s) {
        Log.v("Debug", s);
        //get the inflater and inflate the XML layout:
        LayoutInflater inflater = activity.getLayoutInflater();
        // The inflated toast layout must contain the TextView textToShow that is filled in below.
        // Because this touches views, callers off the UI thread go through runOnUiThread, as
        // Workflow.popup does.
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) activity.findViewById(R.id.custom_toast_layout));

        TextView textV = (TextView) layout.findViewById(R.id.textToShow);
        textV.setText(s);

        //build the toast:
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Use {@link NetworkManager} to check network connectivity.
     */
    public static boolean isOnline(Context context) {
        // A fresh NetworkManager is built on every call and given the application context rather
        // than the caller's context.
        final NetworkManager onlineManager = new NetworkManager();
        onlineManager.setContext(context.getApplicationContext());
        return onlineManager.isOnline();
    }


    /**
     * Returns the simple name of the given class as a
     * lower-underscore-style name.
     */
    public static String getClassName(Class cls) {
        // For example, "PushTokenWorkflow" becomes "push_token_workflow".
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, cls.getSimpleName());
    }

    /**
     * Get the current Activity, this is needed when showing intents programmically.
     */
    public static Activity getActivity() throws Exception{
        // Reads the framework's ActivityThread through reflection; its mActivities map holds one
        // record per activity. The first record whose paused field is false is returned, so when
        // several are unpaused the map's iteration order decides. Reflection errors propagate
        // through the declared Exception, and a null map or no unpaused record throws
        // ActivityNotFoundException.
        Class  activityThreadClass =Class.forName("android.app.ActivityThread");
        Object activityThread =activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField  =activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
        Map activities = (Map)activitiesField.get(activityThread);
        if(activities==null)
            throw new ActivityNotFoundException();

        for (Object activityRecord : activities.values())
        {
            Class  activityRecordClass =activityRecord.getClass();
            Field pausedField =activityRecordClass.getDeclaredField("paused");pausedField.setAccessible(true);
            if(!pausedField.getBoolean(activityRecord)) {
                Field activityField =activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return(Activity)activityField.get(activityRecord);
            }
        }
        throw new ActivityNotFoundException();
    }

    public static void showToast(final Activity activity, final int string_id) {
        // Creates and shows a Toast containing the message sent as String resource
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Posting through runOnUiThread lets this be called from any thread; the message
                // is a string resource id shown briefly.
                Toast.makeText(activity, string_id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean hasSecureLockScreen(Activity activity) {
        KeyguardManager keyguardManager = (KeyguardManager) activity
                .getSystemService(Activity.KEYGUARD_SERVICE);
        // isKeyguardSecure is true when the device is locked by a PIN, pattern or password, or the
        // SIM is locked.
        return keyguardManager.isKeyguardSecure();
    }

    public static boolean getAppStoreRatingOffered(Activity activity) {
        return Preference.getBooleanPreference(activity, "appStoreRatingOffered");
    }

    public static void setAppStoreRatingOffered(Activity activity, boolean value) {
        Preference.setBooleanPreference(activity, "appStoreRatingOffered", value);
    }

    public static long getAppStoreRatingPostponedUntil(Activity activity) {
        // The stored key is "appStoreRatingPostponed", without the "Until" in the method name; the
        // setter writes the same key.
        return Preference.getLongPreference(activity, "appStoreRatingPostponed");
    }

    public static void setAppStoreRatingPostponedUntil(Activity activity, long value) {
        Preference.setLongPreference(activity, "appStoreRatingPostponed", value);
    }

    public static boolean getFeedback1822Allowed(Activity activity) {
        return Preference.getBooleanPreference(activity, "appStoreRatingFeedback");
    }

    public static void setFeedback1822BasedOnUrlAllowed(Activity activity) {
        // Runs on its own thread because Android forbids network access on the main thread. The
        // method returns at once, so the preference changes later and callers get no signal when
        // it does.
        new Thread(() -> {
            URL feedbackUrl;
            try {
            feedbackUrl = new URL("https://www.bank.example/app/settings/");
            } catch (Exception e) {
                e.printStackTrace();
                // A URL that cannot be built stores false, unlike the read or parse failures
                // below, which leave the stored value untouched.
                Preference.setBooleanPreference(activity, "appStoreRatingFeedback", false);
                return;
            }
            // Lines are joined without separators into one JSON text, and "feedback" must be a
            // string. For example, {"feedback":"true"} stores true and {"feedback":"no"} stores
            // false, while a missing key or a non-string value throws, is caught below and changes
            // nothing.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(feedbackUrl.openStream(), "UTF-8"))) {
                String inputLine;
                String sb = "";
                while ((inputLine = in.readLine()) != null) sb += inputLine;
                JSONObject json = new JSONObject(sb);
                Object feedbackObj = json.get("feedback");
                Preference.setBooleanPreference(activity, "appStoreRatingFeedback",
                        ((String) feedbackObj).equals("true"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
