/*
 * Settings-titled screen that hosts InfoFragment through the framework FragmentManager, whose
 * deprecation warnings are suppressed. It extends ToolbarActivity directly, so it does not touch
 * BaseActivity's invoked flag.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;
import android.view.View;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.activities.Fragments.InfoFragment;

@SuppressWarnings("deprecation")
public class InfoActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.info_activity);

    createTopToolbar(savedInstanceState, R.string.settings_title, R.id.toolbar_container, getIcons(false, false, false));

    // The fragment is placed only when the layout has the container.
    if (findViewById(R.id.settings_container) != null) {
      getFragmentManager().beginTransaction().replace(R.id.settings_container, new InfoFragment()).commit();
    }
  }

  public void onBackButton(View view) {
    finish();
  }

}
