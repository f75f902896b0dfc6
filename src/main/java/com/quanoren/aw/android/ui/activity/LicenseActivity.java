package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.quanoren.aw.android.ui.fragment.LicenseFragment;

/**
 * This activity shows the <i>Licenses screen</i>.
 * <p>
 * This activity has no extra initialization logic, it simply instantiates a fragment and sets it as
 * content, and configures the action bar.
 */
public class LicenseActivity extends AnywhereBaseActivity
{
    /**
     * Only the home item is handled here; every other item goes to the superclass, which decides
     * the return value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Instantiate the LicenseFragment and show it as the content.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LicenseFragment())
                .commit();
    }

    /**
     * Closes this activity when the home item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Finishing returns to whichever screen started this one, and returning true marks
                // the item as consumed.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
