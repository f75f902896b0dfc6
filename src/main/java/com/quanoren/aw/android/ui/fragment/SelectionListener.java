/*
 * Callback that toggles a listing row's selection, given the row's position.
 */
package com.quanoren.aw.android.ui.fragment;

/**
 * Told when the check box of a listing row is tapped.
 */
public interface SelectionListener {
    void toggleSelection(int position);
}
