/*
 * Shows a HelpFragment filling the whole content area, with an Up button that behaves like Back;
 * any other menu item is left to the superclass.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.quanoren.aw.android.ui.fragment.HelpFragment;

public class HelpActivity extends AnywhereBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // No layout is set; the fragment replaces whatever is in the window's root content view.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new HelpFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

        case android.R.id.home:
            // Up simply pops this screen, returning to whichever activity opened help.
            onBackPressed();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }
}
