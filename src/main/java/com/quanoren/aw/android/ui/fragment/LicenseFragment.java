/*
 * Opens the license page in the shared web view screen. The title and asset path must be set as
 * intent extras before super.onCreate, which reads them.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;

import sg.edu.nus.nbox.R;

/**
 * Shows the licenses of the libraries the app uses, assets/license.html.
 */
public class LicenseFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebViewFragment reads the page and the title from the activity's intent.
        getActivity().getIntent().putExtra("title", getString(R.string.settingPage_license)).putExtra("path", "license.html");
        super.onCreate(savedInstanceState);
    }
}
