/*
 * Resolves screen names to activity classes in the activities subpackage and starts them, and
 * picks which screen should come next from stored data. navigateTo finds the class by reflection
 * and builds the intent through the injected IntentFactory. For any target except SettingsActivity
 * it adds task-clearing flags, then attaches extras and starts the activity; any exception along
 * the way is only logged. goToNext returns a name meant for navigateTo, chosen from whether a
 * secure object exists, whether the password is still the default, and a boolean resource.
 */
package de.zalratec.zenritro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.zalratec.zenritro.activities.MainActivity;
import de.zalratec.zenritro.activities.PasswordChangeActivity;
import de.zalratec.zenritro.activities.PasswordQueryActivity;
import de.zalratec.zenritro.activities.PasswordSetActivity;
import de.zalratec.zenritro.activities.SettingsActivity;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.AssetsPropertyReader;

import java.util.Enumeration;
import java.util.Properties;

public class Routes {
    private static final String ACTIVITIES_FOLDER = "activities";

    private static final String TAG = Routes.class.getSimpleName();

    private final IntentFactory intentfactory;

    public Routes(IntentFactory intentfactory) {
        this.intentfactory = intentfactory;
    }

    public void navigateTo(Activity fromActivity, String toActivity) {
        navigateTo(fromActivity, toActivity, null);
    }

    public void navigateTo(Activity fromActivity, String toActivity, Bundle extras) {
        try {
            Class<?> targetActivity = getRoute(toActivity);
            Intent intent = intentfactory.create(fromActivity, targetActivity);

            // Remove activity history
            if (targetActivity != SettingsActivity.class) {
                // Both branches add the same four flags: the target starts in a new task and the
                // existing task is cleared, so Back does not return to earlier screens.
                if(targetActivity == MainActivity.class) {
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

            }

            // The intent keeps only the factory's extras when none are given.
            if (extras != null) {
                intent.putExtras(extras);
            }

            fromActivity.startActivity(intent);

            // The source is finished only when it is one of the three password screens and the
            // target is not SettingsActivity. For example, PasswordQueryActivity to MainActivity
            // finishes the source, but PasswordQueryActivity to SettingsActivity does not.
            if ((fromActivity.getClass() == PasswordSetActivity.class
                    || fromActivity.getClass() == PasswordQueryActivity.class
                    || fromActivity.getClass() == PasswordChangeActivity.class)
                    && targetActivity != SettingsActivity.class) {
                fromActivity.finish();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * The class name is built from the package of Routes itself, so the activities subpackage must
     * sit directly under it.
     */
    private Class<?> getRoute(String name) {
        Class<?> type = null;

        try {
            // Takes a simple class name, e.g. "MainActivity" resolves to
            // de.zalratec.zenritro.activities.MainActivity; an unknown name returns null.
            type = Class.forName(getClass().getPackage().getName() + "." + ACTIVITIES_FOLDER + "." + name);
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }

        return type;
    }

    /**
     * Copies each key and value from an assets properties file into the "routes" preferences. A
     * single apply writes them asynchronously; keys with the same names are overwritten and others
     * are kept.
     */
    private static void load(Activity activity, String filename) {
        AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(activity);
        Properties properties = assetsPropertyReader.getProperties(filename);

        Enumeration<?> enumeration = properties.propertyNames();
        SharedPreferences sharedPref = activity.getSharedPreferences("routes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = properties.getProperty(key);
            editor.putString(key, value);
        }

        editor.apply();
    }

    /**
     * An existing secure object wins over the wizard flag, so FirstStartActivity is chosen only
     * when no secure object exists and show_initial_wizard is true; otherwise PasswordSetActivity
     * is chosen.
     */
    public String goToNext(Activity currentActivity, DataManager dataManager) {
        if(dataManager.secureObjectExists()) {
            if(dataManager.isDefaultPassword()) {
                return "PasswordChangeActivity";
            }

            return "PasswordQueryActivity";
        }

        if(currentActivity.getResources().getBoolean(R.bool.show_initial_wizard)) {
            return "FirstStartActivity";
        }

        return "PasswordSetActivity";
    }
}
