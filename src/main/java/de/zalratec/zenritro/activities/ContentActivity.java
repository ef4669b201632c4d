/*
 * Shows a toolbar titled from the TITLE extra above a WebView. The HTML extra is handed to
 * loadUrl, so it must hold a URL, not markup.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.zalratec.zenritro.R;

public class ContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_activity);

        String title = getIntent().getStringExtra("TITLE");
        createTopToolbar(savedInstanceState, title, R.id.toolbar_container, getIcons(false, false, false));

        String html = getIntent().getStringExtra("HTML");
        WebView webView = (WebView) findViewById(R.id.webview_content);

        webView.loadUrl(html);
    }

    /**
     * Click handler that only closes this screen.
     */
    public void onBackButton(View view) {
        finish();
    }
}
