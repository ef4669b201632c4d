/*
 * Loads key-value properties from a file in the app's assets into one Properties object that the
 * reader holds, reading the file as UTF-8, and returns that object to the caller.
 */
package org.zenritro.authenticator.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This class reads properties from the assets directory
 */
public class AssetsPropertyReader {

    private Properties properties;
    private Context context;
    private String TAG = "AssetsPropertyReader";


    public AssetsPropertyReader(Context context) {
        this.context = context;
        properties = new Properties();
    }

    public Properties getProperties(String FileName) {
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(FileName)) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8))) {
                // Every call loads into the same Properties instance, so keys from earlier files
                // stay and equal keys from a later file replace them.
                properties.load(bufferedReader);
            }
        } catch (IOException ex) {
            // TODO: see how this should be handled
            Log.e(TAG, ex.getMessage());
        }
        // On an IOException only the message is logged, and whatever was already loaded is
        // returned.
        return properties;

    }
}
