/*
 * Binds each LocationUpdate to Android's built-in two-line list row. The first line is a title
 * made from the date, the time and a sent or failed word. The second line shows the coordinates on
 * success, or the update's message otherwise. ArrayAdapter inflates or reuses the row and fills
 * text1 first, then getView overwrites both text views.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocationUpdate;
import com.lantara.android.shared.util.DateTimeUtils;

import java.util.Date;
import java.util.List;

/**
 * Rows of the location history: date, time and outcome, then the coordinates sent or the error.
 */
public class LocationUpdateAdapter extends ArrayAdapter<LocationUpdate> {

    public LocationUpdateAdapter(Context context, List<LocationUpdate> updates) {
        // Passing text1 as the text view id lets ArrayAdapter bind the row; the toString text it
        // puts there is replaced in getView.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, updates);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        LocationUpdate update = getItem(position);
        Context context = getContext();
        // timeStamp is read as milliseconds since the epoch, which is what Date's constructor
        // expects.
        Date date = new Date(update.timeStamp);
        ((TextView) view.findViewById(android.R.id.text1)).setText(context.getString(
                R.string.shared_location_update_title, DateTimeUtils.formatDate(context, date),
                DateTimeUtils.formatTime(context, date),
                context.getString(update.success ? R.string.shared_location_update_sent : R.string.shared_location_update_failed)));
        String detail = update.message;
        // Only a success with exactly two values is shown as coordinates, e.g. [52.37, 4.89]
        // becomes "52.37, 4.89". Otherwise the message is used, and a null message leaves the line
        // empty.
        if (update.success && update.coordinates != null && update.coordinates.size() == 2) {
            detail = update.coordinates.get(0) + ", " + update.coordinates.get(1);
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(detail);
        return view;
    }
}
