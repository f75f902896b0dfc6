/*
 * Shows a block of text handed over in the arguments bundle: the layout is inflated, and its one
 * text field is filled from the "cert_chain_key" argument.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.edu.nus.nbox.R;

/**
 * A fragment that displays the server certificate chain details to user.
 *
 */
public class CertificateFragment extends Fragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_certificate_fragment, container, false);
        TextView txtView = (TextView) view.findViewById(R.id.txtCertificateDetails);
        // The arguments bundle must already be set when the view is built, because getArguments()
        // is used here without a null check.
        txtView.setText(getArguments().getString("cert_chain_key"));

        return view ;
    }
}
