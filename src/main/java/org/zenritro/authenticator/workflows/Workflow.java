/*
 * Shared base for the workflows. It keeps the caller's context and the DataManager singleton for
 * subclasses, shows popups on the UI thread, and reads the AutoTAN and expert-mode settings from
 * the default shared preferences.
 */
package org.zenritro.authenticator.workflows;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.utils.Utils;

/**
 * Base class for all workflows.
 */
public class Workflow {
	private static final String TAG = "Workflow";
	protected Context context;
	protected DataManager dm;

	/**
	 * called in constructors of subclasses.
	 */
	Workflow(Context context) {
		this.context = context;
		this.dm = DataManager.getInstance();
	}

	/**
	 * Shows a pop-up message with the given string resource on the UI thread.
	 */
	public void popup(final int resId) {
		try {
            // A context that is not an Activity, such as a service, fails this cast; the exception
            // is caught and logged, so no popup appears.
            final Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.popup(activity, activity.getString(resId));
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Could not create popup: " + e.getMessage());
		}
	}

	public Boolean isAutoTAN() {
		// AutoTAN counts as on when never set, while isExpertMode below defaults to false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_key_autotan), true);
	}

	public Boolean isExpertMode() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_key_expert), false);
	}
}
