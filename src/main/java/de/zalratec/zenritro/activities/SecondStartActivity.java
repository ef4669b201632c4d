/*
 * Second page of the start-up guide, whose title and text depend on the STEP extra. Step 1 and
 * step 2 each pick their own strings, and any other value keeps the layout's texts. The next
 * button leads to setting a password, and the info button opens help_url through a view intent.
 */
package de.zalratec.zenritro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.services.IntentFactory;

public class SecondStartActivity extends BaseActivity {

	private Routes routes = new Routes(new IntentFactory());
	private int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_start_activity);

		// A missing STEP extra counts as step 1.
		step = getIntent().getIntExtra("STEP", 1);

		createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container, getIcons(false,false,true));

		TextView textViewTitle = (TextView) findViewById(R.id.second_start_title);
		TextView textViewContent = (TextView) findViewById(R.id.second_start_content);
		if (step == 1) {
			textViewTitle.setText(R.string.first_start_link1);
			textViewContent.setText(R.string.second_start_step1);
		} else if (step == 2) {
			textViewTitle.setText(R.string.first_start_link2);
			textViewContent.setText(R.string.second_start_step2);
		}

	}

	public void onNextButton(View view) {
		routes.navigateTo(this,"PasswordSetActivity");
	}

	public void onInfoButton(View view) {
		final String url = getString(R.string.help_url);
		Intent viewHelpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(viewHelpIntent);
	}
}
