/*
 * Shows one of three information pages in a WebView, chosen by the STEP extra (default 1). Steps 1
 * and 2 load local asset pages and relabel the button as Back. Step 3 loads the asset named by the
 * must_reset string, labels the button as a reset and resets the app through OptionsController
 * during onCreate. Back leads to FirstStartActivity after step 3 and otherwise just closes the
 * screen, while the info button opens the help URL in an external viewer.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.controllers.OptionsController;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;

public class SecondStartActivity extends BaseActivity {

    private int step;
    private Routes routes = new Routes(new IntentFactory());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_start_activity);

        Intent intent = getIntent();
        step = intent.getIntExtra("STEP", 1);

        Boolean showInfo;
        Boolean hidden = false;

        // The info icon is hidden only on step 3.
        if (this.step != 3)
            showInfo = true;
        else
            showInfo = false;

        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container, getIcons(hidden,hidden, showInfo));
        WebView content = (WebView) findViewById(R.id.second_start_content);

        // A step outside 1 to 3 loads nothing into the WebView and leaves the button and footnote
        // as the layout defines them.
        if (this.step == 1) {
            content.loadUrl("file:///android_asset/info1.html");

            Button next = (Button) findViewById(R.id.second_start_buton);
            next.setText(R.string.back);
            // Clearing the compound drawables removes any icon from the button, leaving only the
            // Back label.
            next.setCompoundDrawables(null, null, null, null);

            TextView footnote = (TextView) findViewById(R.id.second_start_footnote);
            footnote.setVisibility(View.GONE);
        }

        if (this.step == 2) {
            content.loadUrl("file:///android_asset/info2.html");

            Button next = (Button) findViewById(R.id.second_start_buton);
            next.setText(R.string.back);
            next.setCompoundDrawables(null, null, null, null);

            TextView footnote = (TextView) findViewById(R.id.second_start_footnote);
            footnote.setVisibility(View.GONE);
        } else if (this.step == 3)
        {
            // The asset file name comes from the must_reset string resource, so the page shown can
            // change with resources.
            content.loadUrl("file:///android_asset/" + getString(R.string.must_reset));

            Button next = (Button) findViewById(R.id.second_start_buton);
            next.setText(R.string.reset_on_failed_attempt);

            TextView footnote = (TextView) findViewById(R.id.second_start_footnote);
            footnote.setVisibility(View.INVISIBLE);

            // Uses its own DataManager instance rather than DataManager.getInstance(). Because the
            // reset runs in onCreate, it runs again each time the activity is recreated on step 3.
            DataManager dataManager = new DataManager();
            new OptionsController(this, dataManager, new IntentFactory()).resetAppOnly();
        }
    }



    public void onBackButton(View view)
    {
        // After the step 3 reset, Back routes to FirstStartActivity instead of returning to the
        // previous screen.
        if (this.step == 3) {
            this.routes.navigateTo(this, "FirstStartActivity");
        } else {
            this.finish();
        }
    }

    public void onInfoButton(View view)
    {
        // Opens the help_url string with ACTION_VIEW, so an external app such as a browser shows
        // it.
        String helpUrl = getString(R.string.help_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(helpUrl));

        startActivity(i);
    }
}
