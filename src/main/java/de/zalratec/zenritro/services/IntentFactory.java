/*
 * Each create overload returns a new Intent from the matching Intent constructor and adds nothing
 * to it; the class extends the authenticator's IntentFactory.
 */
package de.zalratec.zenritro.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory extends org.zenritro.authenticator.services.IntentFactory {

    public Intent create() {
        return new Intent();
    }

    public Intent create(String action) {
        return new Intent(action);
    }

    public Intent create(String action, Uri uri) {
        return new Intent(action, uri);
    }

    public Intent create(Context packageContext, Class<?> cls) {
        return new Intent(packageContext, cls);
    }
}
