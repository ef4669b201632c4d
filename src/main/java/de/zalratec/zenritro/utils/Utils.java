/*
 * Static helpers that link an activity to its resources by naming convention, show a centered
 * custom toast, check connectivity and find the current unpaused activity by reflection.
 * getClassName turns a class's simple name into lower_underscore form, and getPropertiesFor and
 * getViewId both use that name to find a properties asset and a layout.
 */
package de.zalratec.zenritro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.CaseFormat;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.services.NetworkManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

public class Utils {

    public static Properties getPropertiesFor(Activity activity) {
        AssetsPropertyReader propertyReader = new AssetsPropertyReader(activity);
        // An activity class named "LoginActivity" loads "login_activity.properties".
        return propertyReader.getProperties(getClassName(activity.getClass()) + ".properties");
    }

    public static int getViewId(Activity activity) {
        // getIdentifier returns 0 when no layout with the derived name exists.
        return activity.getResources().getIdentifier(getClassName(activity.getClass()), "layout", activity.getPackageName());
    }

    public static void popup(Activity activity, int id) {
        popup(activity, activity.getString(id));
    }

    public static void popup(Activity activity, String msg) {
        // Every message is also logged at verbose level under the tag "Debug".
        Log.v("Debug", msg);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The toast view is built from R.layout.toast and given the activity's custom_toast_layout
        // view as its root.
        View view = layoutInflater.inflate(R.layout.toast,
                (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
        TextView text = (TextView) view.findViewById(R.id.textToShow);
        text.setText(msg);

        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    public static boolean isOnline(Context context) {
        NetworkManager networkManager = new NetworkManager();
        // NetworkManager is given the application context, not the caller's context.
        networkManager.setContext(context.getApplicationContext());
        return networkManager.isOnline();
    }

    public static String getClassName(Class<?> cls) {
        // Uses Guava's CaseFormat, so "MainActivity" becomes "main_activity".
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, cls.getSimpleName());
    }

    // Finds the first activity that is not paused via reflection on the internal ActivityThread
    public static Activity getActivity() throws Exception {
        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
        // A null activity map throws ActivityNotFoundException, the same exception thrown at the
        // end when every record is paused; reflection failures such as a missing field propagate
        // to the caller.
        if(activities == null)
            throw new ActivityNotFoundException();

        for(Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            // Returns the activity of the first record whose paused field is false, in the map's
            // iteration order.
            if(!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return  (Activity)activityField.get(activityRecord);
            }
        }

        throw new ActivityNotFoundException();
    }
}
