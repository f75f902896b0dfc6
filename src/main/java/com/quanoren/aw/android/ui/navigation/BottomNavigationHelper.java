package com.quanoren.aw.android.ui.navigation;

import android.app.Activity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import sg.edu.nus.nbox.R;

public class BottomNavigationHelper
{

	/**
	 * Creates the bottom navigation
	 * @param activity The activity holding the navigation view
	 * @param filesAction The action on "files" tab click
	 * @param favoritesAction The action on "favorites" tab click
	 * @param settingsAction The action on "settings" tab click
	 * @return Instance of created AHBottomNavigation
	 */
	public static AHBottomNavigation createNavigation(Activity activity, Runnable filesAction, Runnable favoritesAction, Runnable settingsAction)
	{
		// The activity's layout must contain R.id.bottom_navigation, or addItem below fails.
		AHBottomNavigation bottomNavigation = (AHBottomNavigation) activity.findViewById(R.id.bottom_navigation);
		
		final AHBottomNavigationItem nFiles = new AHBottomNavigationItem(R.string.files, R.drawable.file_icon_folder, R.color.colorPrimary);
		final AHBottomNavigationItem nFavorites = new AHBottomNavigationItem(R.string.favorites, R.drawable.file_favorited, R.color.colorPrimary);
		final AHBottomNavigationItem nSettings = new AHBottomNavigationItem(R.string.settings, R.drawable.ic_menu_settings, R.color.colorPrimary);

		// Insertion order fixes tab positions 0, 1 and 2, which onTabSelected switches on, so
		// reordering here means reordering the cases.
		bottomNavigation.addItem(nFiles);
		bottomNavigation.addItem(nFavorites);
		bottomNavigation.addItem(nSettings);

	    bottomNavigation.setDefaultBackgroundColor(activity.getResources().getColor(R.color.bottomBarBackgroundColor));
	 // Disable the translation inside the CoordinatorLayout
	    bottomNavigation.setBehaviorTranslationEnabled(false);

		bottomNavigation.setAccentColor(activity.getResources().getColor(R.color.colorPrimary));
		bottomNavigation.setInactiveColor(activity.getResources().getColor(R.color.bottomBarInactiveColor));

	    bottomNavigation.setColored(false);

		bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener()
		{
			@Override
			public boolean onTabSelected(int position, boolean alreadySelected) {
				switch(position) {
					case 0:
						filesAction.run();
						break;

					case 1:
						favoritesAction.run();
						break;

					case 2:
						settingsAction.run();
						break;

					default:
						break;
				}

				return true;
			}
		});
		
		return bottomNavigation;
	}
}
