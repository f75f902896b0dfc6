/*
 * Displays a certificate chain text passed in the "cert_chain_key" extra, reusing the
 * view_certificate layout with its delete button relabelled as close. That button and the up arrow
 * both just finish. It extends AppCompatActivity directly, so it sets its own up indicator and
 * skips the base activity's resume checks.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quanoren.aw.android.util.FileBrowserUtils;

import sg.edu.nus.nbox.R;

/**
 * The activity responsible for displaying the details of the certificate chain passed in its extras.
 */
public class ViewInvalidCertificateActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.up);
        setContentView(R.layout.view_certificate);
        Button deleteButton = (Button) findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        deleteButton.setText(R.string.dialog_close_button);

        Bundle extras = getIntent().getExtras();
        // When the key is absent, nothing is shown, and the layout stays as inflated.
        if (extras.containsKey("cert_chain_key")) {
            FileBrowserUtils.showCertificateChain(ViewInvalidCertificateActivity.this,
                    extras.getString("cert_chain_key"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
                finish();
                break;
        }
    }
}
