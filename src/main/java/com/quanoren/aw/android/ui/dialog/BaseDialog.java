package com.quanoren.aw.android.ui.dialog;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * The abstract class BaseDialog.
 */
public abstract class BaseDialog {

    /** Reference to calling activity. */
    protected final AppCompatActivity activity;

    /** The dialog builder. */
    protected AlertDialog.Builder builder;

    /**
     * Constructs a new {@link BaseDialog}.
     * 
     * @param activity the activity
     * @param iconResourceId the icon resource identifier
     * @param titleResourceId the title resource identifier
     */
    public BaseDialog(AppCompatActivity activity, int iconResourceId, int titleResourceId) {
        // Runs the single-argument constructor first so the builder exists before the icon and
        // title ids are handed to it.
        this(activity);
        builder.setIcon(iconResourceId).setTitle(titleResourceId);
    }

    /**
     * Constructs a new {@link BaseDialog}.
     * 
     * @param activity the activity
     */
    public BaseDialog(AppCompatActivity activity) {
        this.activity = activity;
        // Every dialog gets its own builder with the custom alert style, and subclasses add their
        // content to it before it is shown.
        builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
    }

    /**
     * Gets the activity.
     * 
     * @return the activity
     */
    public AppCompatActivity getActivity() {
        return activity;
    }
}
