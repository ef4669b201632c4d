/*
 * Inflates the top toolbar and configures it from the fragment arguments. A "title" string sets
 * the title text, and the "edit", "extra" and "options" booleans show or hide the buttons, falling
 * back to resource defaults. Without arguments, the layout stays exactly as inflated.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zalratec.zenritro.R;

public class TopToolbarFragment extends Fragment {

    /**
     * Set in onViewCreated; the show methods rely on them being found in top_toolbar.
     */
    private ImageButton optionsButton;
    private Button editButton;
    private ImageButton extraButton;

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
        // The show methods call getArguments() without a null check, so they must stay inside this
        // branch.
        if(getArguments() != null)
        {
            String title = getArguments().getString("title", null);
            if(title != null) {
                TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(title);
            }

            showEditButton();
            showExtraButton();
            showOptionsButton();

        }

    }


    private void showOptionsButton()
    {
        // A missing "options" key falls back on default_show_edit_button, the same default as the
        // edit button. With neither key set, both buttons therefore share one visibility.
        boolean showOptions = getArguments().getBoolean("options", getResources().getBoolean(R.bool.default_show_edit_button));

        // GONE also removes the button's space from the layout, unlike INVISIBLE.
        optionsButton.setVisibility(showOptions ? View.VISIBLE : View.GONE);

    }

    private void showEditButton()
    {
        boolean showEdit = getArguments().getBoolean("edit", getResources().getBoolean(R.bool.default_show_edit_button));

        editButton.setVisibility(showEdit ? View.VISIBLE : View.GONE);

    }

    private void showExtraButton()
    {
        // Unlike the other two buttons, a missing "extra" key uses its own
        // default_show_extra_button resource.
        boolean showExtra = getArguments().getBoolean("extra", getResources().getBoolean(R.bool.default_show_extra_button));

        extraButton.setVisibility(showExtra ? View.VISIBLE : View.GONE);

    }



}
