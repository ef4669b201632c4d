/*
 * Inflates the password_change layout and adds no behaviour of its own.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.zenritro.authenticator.R;

public class PasswordChangeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.password_change, container, false);

        return rootView;
    }


}
