/*
 * Presents an error passed as extras, in the form BaseActivity.showError sends them: error_message
 * becomes the title, and detail_message becomes the collapsible detail text. A boolean retry extra
 * decides whether the retry button shows. When the detail is null or empty, its container is
 * hidden. Tapping either the arrow button or the detail text toggles the ExpandableTextView and
 * swaps the arrow icon.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import org.zenritro.authenticator.views.ExpandableTextView;

public class ErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);

        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container, getIcons(false, true, false));

        TextView title = (TextView) findViewById(R.id.error_message_title);
        ExpandableTextView details = (ExpandableTextView) findViewById(R.id.expandable_text);
        ImageButton buttonToggle = (ImageButton) findViewById(R.id.collapse_button);
        RelativeLayout detailsContainer = (RelativeLayout) findViewById(R.id.error_detail);

        Button retryButton = (Button) findViewById(R.id.button_retry);
        // getBooleanExtra defaults to false, so the button stays hidden unless a sender adds
        // retry=true, which showError does not.
        retryButton.setVisibility(getIntent().getBooleanExtra("retry", false) ? View.VISIBLE : View.GONE);
        String detailMessage = getIntent().getStringExtra("detail_message");
        if (detailMessage == null || "".equals(detailMessage)) {
            detailsContainer.setVisibility(View.GONE);
        } else {
            details.setText(getString(R.string.message_error_details, detailMessage));
        }
        title.setText(getIntent().getStringExtra("error_message"));
        details.setText(getString(R.string.message_error_details,
                                  getIntent().getStringExtra("detail_message")));

        buttonToggle.setOnClickListener(toggleTextView(details, buttonToggle));
        details.setOnClickListener(toggleTextView(details, buttonToggle));
    }

    public void onBackButton(View view) {
        finish();
    }

    /**
     * toggle runs before isExpanded is read, so the icon shows the new state: an expanded view
     * gets the up arrow.
     */
    private View.OnClickListener toggleTextView(final ExpandableTextView expandableTextView, final ImageButton buttonToggle) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableTextView.toggle();
                buttonToggle.setImageResource(expandableTextView.isExpanded() ? R.drawable.ic_arrow_up_black_30dp : R.drawable.ic_arrow_down_black_30dp);
            }
        };
    }
}
