/*
 * Opens the help page in the shared web view screen by setting the title and asset path as extras
 * before the parent's onCreate runs.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;

import sg.edu.nus.nbox.R;

/**
 * Shows the help page, assets/help.html.
 */
public class HelpFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebViewFragment reads the page and the title from the activity's intent.
        getActivity().getIntent().putExtra("title", getString(R.string.menu_help)).putExtra("path", "help.html");
        super.onCreate(savedInstanceState);
    }
}
