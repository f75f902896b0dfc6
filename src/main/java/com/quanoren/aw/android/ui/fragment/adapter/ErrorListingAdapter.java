/*
 * Shows one error row in place of a listing, with a title and a message taken from the first
 * ErrorItem. getCount pins the list to that single row, and getView binds it through a small view
 * holder kept in the row's tag.
 */
package com.quanoren.aw.android.ui.fragment.adapter;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;

import java.util.List;

import sg.edu.nus.nbox.R;

public class ErrorListingAdapter extends ArrayAdapter<ErrorItem> {

    public ErrorListingAdapter(AppCompatActivity context, int textViewResourceId, List<ErrorItem> objects) {
        super(context, textViewResourceId, objects);

    }

    /**
     * Always one row, whatever the list holds: extra items are never shown, and an empty list
     * makes getItem(0) fail in getView.
     */
    @Override
    public int getCount() {

        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ErrorViewHolder errorHolder;
            if(convertView == null) {
                errorHolder = new ErrorViewHolder();
                // Inflated against the parent without attaching it, so the layout's own layout
                // parameters apply.
                convertView = ((AppCompatActivity) getContext()).getLayoutInflater().inflate(R.layout.directory_list_error, parent, false);
                errorHolder.setTitleView((TextView)convertView.findViewById(R.id.listingErrorText));
                errorHolder.setMessageView((TextView)convertView.findViewById(R.id.listingErrorTextMessage));
                convertView.setTag(errorHolder);

            } else
                errorHolder = (ErrorViewHolder)convertView.getTag();
            // Position is always 0 here because of getCount.
            ErrorItem err = getItem(position);
            errorHolder.getTitleView().setText(err.getTitle());
            errorHolder.getMessageView().setText(err.getMessage());


        return convertView;
    }

    /**
     * Caches the two text views so a recycled row skips the lookups.
     */
    private class ErrorViewHolder {
        private TextView titleView;
        private TextView messageView;

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleView(TextView titleView) {
            this.titleView = titleView;
        }

        public TextView getMessageView() {
            return messageView;
        }

        public void setMessageView(TextView messageView) {
            this.messageView = messageView;
        }
    }

}
