/*
 * Displays the password_change layout; attachToRoot is false because the fragment manager adds the
 * returned view to the container itself.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zalratec.zenritro.R;

public class PasswordChangeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.password_change, container, false);
        return rootView;
    }

}
