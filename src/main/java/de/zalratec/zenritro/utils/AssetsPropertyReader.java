/*
 * Loads a properties file from the app's assets as UTF-8 text. Every call loads into the same
 * Properties instance, so keys from earlier files stay and a repeated key takes the later file's
 * value. A missing or unreadable file is only logged, and the properties loaded so far are
 * returned.
 */
package de.zalratec.zenritro.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class AssetsPropertyReader {

	private String TAG = AssetsPropertyReader.class.getSimpleName();

	private Context context;
	private Properties properties;

	public AssetsPropertyReader(Context context) {
		this.context = context;
		properties = new Properties();
	}

	public Properties getProperties(String fileName) {
		try {
			AssetManager assetManager = context.getAssets();
			try (InputStream inputStream = assetManager.open(fileName)) {
				try (BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream, Charsets.UTF_8))) {
					properties.load(bufferedReader);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return properties;
	}
}
