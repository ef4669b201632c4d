/*
 * Displays an error screen fed by intent extras: "error_message" becomes the title,
 * "detail_message" fills a collapsible details text, and "retry" decides whether the retry button
 * shows. BaseActivity.showError supplies the first two and never the third, so its errors show no
 * retry button. The arrow button and the details text share the same toggle behaviour.
 */
package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.views.ExpandableTextView;

public class ErrorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container,
                getIcons(false, true, false));

        TextView messageTitle = (TextView) findViewById(R.id.error_message_title);
        final ExpandableTextView details = (ExpandableTextView) findViewById(R.id.expandable_text);
        final ImageButton toggleButton = (ImageButton) findViewById(R.id.collapse_button);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.error_detail);
        final Button retry = (Button) findViewById(R.id.button_retry);

        boolean retryButton = getIntent().getBooleanExtra("retry", false);
        retry.setVisibility(retryButton ? View.VISIBLE : View.GONE);

        String detailText = getIntent().getStringExtra("detail_message");

        // With no details, the whole detail block is hidden, so the toggle controls are never
        // visible.
        if (detailText == null || "".equals(detailText)) {
            layout.setVisibility(View.GONE);
        } else {
            details.setText(getString(R.string.message_error_details, detailText));
        }

        messageTitle.setText(getIntent().getStringExtra("error_message"));

        details.setText(getString(R.string.message_error_details,
                getIntent().getStringExtra("detail_message")));

        toggleButton.setOnClickListener(toggleTextView(details, toggleButton));
        details.setOnClickListener(toggleTextView(details, toggleButton));
    }

    /**
     * Builds a listener that flips the text first and then picks the arrow from the new state: up
     * when expanded, down when collapsed. Each call makes a fresh listener, but both act on the
     * same views.
     */
    private View.OnClickListener toggleTextView(final ExpandableTextView tv,
                                                final ImageButton toggleButton) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv.toggle();
                if (tv.isExpanded()) {
                    toggleButton.setImageResource(R.drawable.ic_arrow_up_black_30dp);
                } else {
                    toggleButton.setImageResource(R.drawable.ic_arrow_down_black_30dp);
                }
            }
        };
    }

    public void onBackButton(View v) {
        finish();
    }
}
