/*
 * Lists trips under section headers that place each trip's earliest start date relative to the
 * current week. Every bind computes the week start again. Row 0 always gets a header, and each
 * later row compares its own bucket with the previous row's and shows a header only when the
 * bucket changes. Because only neighbouring rows are compared, each section appears once only when
 * the rows are ordered by start date. Clicking a row opens FriendsDummyActivity with the trip id.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.dashboard.FriendsDummyActivity;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.FriendDashboardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DashboardDatesAdapter extends BaseAdapter {

    /**
     * This is 604,800,000 ms. It fits in an int, so the multiplication does not overflow before
     * widening to long.
     */
    private static final long MS_IN_WEEK = 1000 * 60 * 60 * 24 * 7;

    /**
     * The adapter keeps its own copy of the caller's list, and updateData replaces that copy's
     * contents.
     */
    private ArrayList<Trip> mData = new ArrayList<Trip>();
    private Context mContext;

    public DashboardDatesAdapter(Context c, ArrayList<Trip> data) {
        mData.addAll(data);
        mContext = c;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Trip getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    public void updateData(ArrayList<Trip> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trip item = getItem(position);
        View itemView = convertView;
        FriendDashboardView fdv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.dashboard_list_item, null);
            fdv = (FriendDashboardView) itemView
                    .findViewById(R.id.dashboard_list_item);
            itemView.setTag(fdv);
        } else
            fdv = (FriendDashboardView) itemView.getTag();

        if (position == 0) {
            Calendar cal = Calendar.getInstance();
            // Set cal to the start of current week
            if (cal.getFirstDayOfWeek() == Calendar.MONDAY)
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            else
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            // The week starts at 00:01 of its first day, not at midnight. Seconds and milliseconds
            // keep their values from the current time.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 1);
            long weekStartMS = cal.getTimeInMillis();
            // The buckets are: before weekStart minus one week is Earlier; from there up to
            // weekStart is Previous week; up to one week after is This week; up to two weeks after
            // is Next week; anything later uses the month name. A date exactly on a boundary falls
            // into the earlier bucket. For example, a trip 16 days after weekStart is past 14 days
            // and gets its month's name.
            long tripDate = item.getMinStartDate();
            // cal is moved to the trip date so that getDisplayName reports the trip's month in
            // English.
            cal.setTimeInMillis(tripDate);
            // The first row always gets a header. For example, a trip starting 3 days before the
            // reference is "Previous week", and one 10 days before is "Earlier".
            if (tripDate < weekStartMS - MS_IN_WEEK)
                fdv.setTitle("Earlier");
            else if (tripDate < weekStartMS)
                fdv.setTitle("Previous week");
            else if (tripDate > weekStartMS + MS_IN_WEEK * 2)
                fdv.setTitle(cal.getDisplayName(Calendar.MONTH,
                        Calendar.LONG, Locale.US));
            else if (tripDate > weekStartMS + MS_IN_WEEK)
                fdv.setTitle("Next week");
            else
                fdv.setTitle("This week");
        } else {
            Trip itemPrev = getItem(position - 1);

            Calendar cal = Calendar.getInstance();
            // Set cal to the start of current week
            if (cal.getFirstDayOfWeek() == Calendar.MONDAY)
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            else
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 1);
            long weekStartMS = cal.getTimeInMillis();
            long tripDate = item.getMinStartDate();
            long tripDatePrev = itemPrev.getMinStartDate();
            cal.setTimeInMillis(tripDatePrev);
            // Only the MONTH field is compared, so the same month in two different years counts as
            // a match.
            int prevStartMonth = cal.get(Calendar.MONTH);
            // cal is left on this row's date, so a month header names this row's month.
            cal.setTimeInMillis(tripDate);
            int startMonth = cal.get(Calendar.MONTH);

            // The header is blanked when the previous row is also before the "Earlier" boundary.
            if (tripDate < weekStartMS - MS_IN_WEEK) {
                if (tripDatePrev < weekStartMS - MS_IN_WEEK)
                    fdv.setTitle(null);
                else
                    fdv.setTitle("Earlier");
            } else if (tripDate < weekStartMS) {
                if (tripDatePrev >= weekStartMS - MS_IN_WEEK)
                    fdv.setTitle(null);
                else
                    fdv.setTitle("Previous week");
            } else if (tripDate > weekStartMS + MS_IN_WEEK * 2) {
                // In the month range, the previous row has to be in the same range and the same
                // month for the header to be dropped.
                if (tripDatePrev > weekStartMS + MS_IN_WEEK * 2) {
                    if (prevStartMonth == startMonth)
                        fdv.setTitle(null);
                    else
                        fdv.setTitle(cal.getDisplayName(Calendar.MONTH,
                                Calendar.LONG, Locale.US));
                } else
                    fdv.setTitle(cal.getDisplayName(Calendar.MONTH,
                            Calendar.LONG, Locale.US));
            } else if (tripDate > weekStartMS + MS_IN_WEEK) {
                // The one-to-two-weeks-ahead range is "Next week", as on the first row.
                if (tripDatePrev > weekStartMS + MS_IN_WEEK)
                    fdv.setTitle(null);
                else
                    fdv.setTitle("Next week");
            } else {
                // The previous row is at or after weekStart here, so the header is dropped.
                if (tripDatePrev >= weekStartMS)
                    fdv.setTitle(null);
                else
                    fdv.setTitle("This week");
            }
        }

        // The listener reads the trip from the clicked view at click time instead of capturing
        // item.
        fdv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        FriendsDummyActivity.class);
                Bundle b = new Bundle();
                // The trip id is sent as an int under the key "trip_id".
                b.putInt("trip_id", ((FriendDashboardView) v).getTrip().getId());
                intent.putExtras(b);

                mContext.startActivity(intent);
            }
        });

        fdv.setTrip(item);
        return itemView;
    }

}
