/*
 * Holds an on/off value taken from the "currentWifiSwitchValue" extra, with true as the default,
 * and shows it as a switch in the action bar. Toggling only updates the field. The overridden
 * finish returns the final value under the same key with RESULT_OK, so any path that calls finish,
 * including the up arrow, reports it.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import sg.edu.nus.nbox.R;

/**
 * Activity for handling on/off wifi switch
 */
public class WifiActivity extends AnywhereBaseActivity {
	private boolean wifiSwitchValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifi);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		wifiSwitchValue = getIntent().getBooleanExtra("currentWifiSwitchValue",
				true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wifi_menu, menu);

		SwitchCompat wifiSwitch = (SwitchCompat) MenuItemCompat.getActionView(menu
				.findItem(R.id.wifi_switch)).findViewById(R.id.switchForActionBar);

		// The menu item's action view is itself the SwitchCompat, so it is cast directly and given
		// the value read in onCreate.
		SwitchCompat newWifiSwitch = (SwitchCompat) MenuItemCompat.getActionView(menu
				.findItem(R.id.wifi_switch));
		newWifiSwitch.setChecked(wifiSwitchValue);

		newWifiSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Nothing is sent on toggle. The caller sees the value only when finish
						// builds the result.
						wifiSwitchValue = isChecked;
					}
				});
		return true;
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

	@Override
	public void finish() {
		// The result is set just before super.finish, so it is in place when the activity closes.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("currentWifiSwitchValue", wifiSwitchValue);
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}

}
