/*
 * Shows a page in a WebView, loading the URL from the "HTML" intent extra under a toolbar titled
 * with the "TITLE" extra; the back button just finishes the activity, which also sets the
 * navigation flag kept by BaseActivity.
 */
package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.zenritro.authenticator.R;

public class ContentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_activity);

        String title = getIntent().getStringExtra("TITLE");
        createTopToolbar(savedInstanceState, title, R.id.toolbar_container,
                getIcons(false, false, false));

        String contentUrl = getIntent().getStringExtra("HTML");
        ((WebView) findViewById(R.id.webview_content)).loadUrl(contentUrl);
    }

    public void onBackButton(View v) {
        finish();
    }
}
