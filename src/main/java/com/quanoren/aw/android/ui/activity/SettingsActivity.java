/*
 * Shows SettingsFragment as the whole content view, with a menu whose Help item opens
 * HelpActivity.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quanoren.aw.android.ui.fragment.SettingsFragment;

import sg.edu.nus.nbox.R;

public class SettingsActivity extends AnywhereBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new SettingsFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings_global_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		int id = item.getItemId();
		switch (id) {
		// Home acts like Back and closes the settings screen.
		case android.R.id.home:
			super.onBackPressed();
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}
}
