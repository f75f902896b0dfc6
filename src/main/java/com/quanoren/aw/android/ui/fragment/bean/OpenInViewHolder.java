/*
 * Plain holder for a picker row's icon, name and progress views; DirectoryItemViewHolder extends
 * it with the extra views of the full listing.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lombok.Getter;
import lombok.Setter;

/**
 * The views of a row in the destination picker, kept so that recycled rows skip findViewById.
 */
@Getter
@Setter
public class OpenInViewHolder {
    private ImageView fileIcon;
    private TextView fileName;
    private ProgressBar listProgress;
}
