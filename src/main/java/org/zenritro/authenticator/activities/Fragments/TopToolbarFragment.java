/*
 * Inflates the top toolbar and sets its title and button visibility from the fragment arguments.
 * Each of the three buttons takes its boolean argument ("edit", "extra", "options") and falls back
 * to a resource default when the key is missing.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.zenritro.authenticator.R;

public class TopToolbarFragment extends Fragment {

    private Button editButton;
    private ImageButton optionsButton;
    private ImageButton extraButton;


    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        optionsButton = (ImageButton) view.findViewById(R.id.imageButtonOptions);
        editButton = (Button) view.findViewById(R.id.edit_button);
        extraButton = (ImageButton) view.findViewById(R.id.extra_button);

        // Without arguments, no title is set and all three buttons keep the visibility given in
        // the layout.
        if (getArguments() != null) {
            // A missing "title" key leaves the layout's text in place.
            String title = getArguments().getString("title", null);

            if (title != null) {
                TextView textView = (TextView) view.findViewById(R.id.toolbar_title);
                textView.setText(title);
            }
            showEditButton();
            showExtraButton();
            showOptionsButton();
        }
    }

    /**
     * With arguments holding only "edit" false, the edit button becomes GONE, while the extra and
     * options buttons follow their resource defaults; the options default is read from
     * default_show_edit_button.
     */
    private void showOptionsButton() {
        boolean showOptionsButton = getArguments().getBoolean("options",
                getResources().getBoolean(R.bool.default_show_edit_button));
        // GONE rather than INVISIBLE, so a hidden button takes no space in the toolbar.
        optionsButton.setVisibility(showOptionsButton? View.VISIBLE : View.GONE);
    }

    private void showEditButton() {
        boolean showEditButton = getArguments().getBoolean("edit",
                getResources().getBoolean(R.bool.default_show_edit_button));
        editButton.setVisibility(showEditButton? View.VISIBLE : View.GONE);
    }

    private void showExtraButton() {
        boolean showExtraButton = getArguments().getBoolean("extra",
                getResources().getBoolean(R.bool.default_show_extra_button));
        extraButton.setVisibility(showExtraButton? View.VISIBLE : View.GONE);
    }
}
