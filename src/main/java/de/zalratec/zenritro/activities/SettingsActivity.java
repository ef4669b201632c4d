/*
 * Settings screen that shows a toolbar with the settings title and places an OptionsFragment in
 * settings_container when the layout has one; the back button only finishes.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;
import android.view.View;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.activities.Fragments.OptionsFragment;

public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		createTopToolbar(savedInstanceState, R.string.settings_title, R.id.toolbar_container, getIcons(false,false,false));

		if (findViewById(R.id.settings_container) != null) {
			OptionsFragment optionsFragment = new OptionsFragment();

			// replace rather than add, so the container holds only this fragment.
			getFragmentManager().beginTransaction().
					replace(R.id.settings_container, optionsFragment).
					commit();
		}
	}

	public void onBackButton(View view) {
		finish();
	}

}
