package com.aurelhubert.ahbottomnavigation;

/**
 * Stand-in for the AHBottomNavigation library's tab item (not served by any registry reached
 * here): a title, an icon and a colour, each a resource id.
 */
public class AHBottomNavigationItem {
    final int titleRes;
    final int drawableRes;
    /**
     * Never read here; the library paints the bar with it when colored is on.
     */
    final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }
}
