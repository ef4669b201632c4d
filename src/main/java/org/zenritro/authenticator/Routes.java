/*
 * Resolves screen names to activity classes in the activities subpackage and starts them with task
 * flags chosen per destination. goToNext picks the first screen name from the secure object's
 * state and a boolean resource. navigateTo turns such a name into an Intent built by the injected
 * IntentFactory. Any exception during navigation is logged, and the finish step is then skipped.
 */
package org.zenritro.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Enumeration;
import java.util.Properties;

import org.zenritro.authenticator.activities.FirstStartActivity;
import org.zenritro.authenticator.activities.InfoActivity;
import org.zenritro.authenticator.activities.PasswordQueryActivity;
import org.zenritro.authenticator.activities.PasswordSetActivity;
import org.zenritro.authenticator.activities.SecondStartActivity;
import org.zenritro.authenticator.activities.SettingsActivity;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.AssetsPropertyReader;

public class Routes {

    private static final String TAG = "Routes";
    private static final String ACTIVITIES_FOLDER = "activities";
    /**
     * Builds the Intent for every navigation; it is supplied through the constructor.
     */
    private final IntentFactory intentfactory;

    public Routes(IntentFactory intentfactory) {
        this.intentfactory = intentfactory;
    }

    public void navigateTo(Activity activity, String routeName) {

        navigateTo(activity, routeName, null);
    }

    public void navigateTo(Activity activity, String routeName, Bundle extras) {
        try {

            Class to = getRoute(routeName);

            Intent intent = intentfactory.create(activity, to);
            // For these two destinations, CLEAR_TASK together with NEW_TASK empties the task, so
            // no earlier activity stays on the back stack.
            if ( to == FirstStartActivity.class || to == PasswordSetActivity.class){
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Added for every destination: an instance already in the task is brought to the front
            // instead of a new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (extras != null) {
                intent.putExtras(extras);
            }

            activity.startActivity(intent);

            // Leaving either password screen finishes it, except when going to Settings, Info or
            // SecondStart, so that coming back from those shows the password screen again.
            if (activity.getClass() == PasswordSetActivity.class || activity.getClass() == PasswordQueryActivity.class){
                if (!(to == SettingsActivity.class || to == InfoActivity.class || to == SecondStartActivity.class)){
                    activity.finish();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * routeName is a bare class name under "<this package>.activities". For example,
     * "PasswordQueryActivity" resolves to
     * org.zenritro.authenticator.activities.PasswordQueryActivity. It returns null when no such
     * class exists.
     */
    private Class getRoute(String routeName) {

        try {
            // The base package is taken from this class at run time, so route names always resolve
            // relative to the package Routes itself lives in.
            String packagePath = this.getClass().getPackage().getName();
            return Class.forName(packagePath + "." + ACTIVITIES_FOLDER + "." + routeName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Copies every key and value from the properties asset at path into the private routes
     * SharedPreferences; apply writes them asynchronously.
     */
    private static void load(Activity context, String path) {

        AssetsPropertyReader propertyReader = new AssetsPropertyReader(context);
        Properties properties = propertyReader.getProperties(path);

        Enumeration<?> enumeration = properties.propertyNames();
        SharedPreferences.Editor editor;

        editor = context.getSharedPreferences("routes", Context.MODE_PRIVATE).edit();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            editor.putString(key, properties.getProperty(key));
        }

        editor.apply();
    }

    /**
     * Only decides which route name to use; the caller passes the result to navigateTo.
     */
    public String goToNext(Activity activity, DataManager dataManager) {

        // Trace: an existing secure object with the default password gives PasswordChangeActivity,
        // and with any other password gives PasswordQueryActivity. With no secure object, the
        // result is FirstStartActivity or PasswordSetActivity depending on show_initial_wizard.
        if (dataManager.secureObjectExists()) {
            if (dataManager.isDefaultPassword()) {
                return "PasswordChangeActivity";
            } else {
                return  "PasswordQueryActivity";
            }
        } else {
            boolean showInitialWizard = activity.getResources().getBoolean(R.bool.show_initial_wizard);
            if (showInitialWizard){
                return "FirstStartActivity";
            } else {
                /* show only password set activity without other wizard steps */
                return "PasswordSetActivity";
            }
        }
    }
}
