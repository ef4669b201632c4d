/*
 * Each method passes its arguments straight to the matching Intent constructor and returns the new
 * Intent.
 */
package org.zenritro.authenticator.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {
	
	public Intent create() {
		return new Intent();
	}
	
	public Intent create(String action) {
		return new Intent(action);
	}

	public Intent create(String action, Uri dataUri) {
		return new Intent(action, dataUri);
	}

	public Intent create(Context packageContext, Class<?> cls) {
		return new Intent(packageContext, cls);
	}
	
}
