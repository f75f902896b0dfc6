/*
 * Implemented by the picker, so a tapped folder entry moves it to that path.
 */
package com.quanoren.aw.android.ui.activity;

/**
 * The destination picker, moved to the folder a tapped entry leads to.
 */
public interface EntryClickListener {
    void navigateTo(String dirPath);
}
