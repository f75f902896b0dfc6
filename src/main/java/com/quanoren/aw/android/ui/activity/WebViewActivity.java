package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.quanoren.aw.android.ui.fragment.WebViewFragment;

//Use WebViewActivity.launch(this, title, path);
public class WebViewActivity extends AnywhereBaseActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added straight into the content root, since this activity has no layout
        // of its own. When made anew, the fragment manager has already restored it.
        if (bundle == null)
            getSupportFragmentManager().beginTransaction().add(
                    android.R.id.content,
                    new WebViewFragment()
            ).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Starts this activity with the title and path stored as extras under "title" and "path".
     */
    public static void launch(AppCompatActivity activity, String title, String path) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }
}
