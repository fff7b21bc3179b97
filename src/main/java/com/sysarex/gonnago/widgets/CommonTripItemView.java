/*
 * A base for trip list rows that fits a trip's city names onto one text line and formats its date
 * range. setCities measures the comma-joined names against mAllowedWidth and stops adding cities
 * once they no longer fit, showing a "+N" counter for the cities left out. Subclasses or callers
 * must set mAllowedWidth before calling setCities. getScreenWidth is a static helper that returns
 * the screen width in pixels.
 */
package com.sysarex.gonnago.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CommonTripItemView extends LinearLayout {

    /**
     * Maximum width in pixels that the joined city text may take. At 0, any non-empty text counts
     * as too wide.
     */
    public int mAllowedWidth;

    public CommonTripItemView(Context context) {
        super(context);
    }

    public CommonTripItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public CommonTripItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On API 13 and above it reads the display size into a Point; on older versions it falls back
     * to Display.getWidth.
     */
    public static int getScreenWidth(Context context)
    {
        int screenWidth = 0;
        WindowManager wm =
            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(Build.VERSION.SDK_INT > 12){
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;

        } else {

            screenWidth = display.getWidth();
        }
        return screenWidth;
    }

    /**
     * Example with cities A, B and C where "A, B" is too wide: at i=1 the counter becomes visible
     * with "+2", B is removed, and only "A" is shown. When every city fits, the counter stays
     * invisible. An empty itinerary list sets the address to an empty string.
     */
    public void setCities(Trip trip, TextView address, TextView cityCount) {
        int cities_count = trip.getItineraries().size();
        List<String> cities = new ArrayList<String>();
        for(int i=0; i<cities_count; i++) {
            Itinerary itinerary = trip.getItineraries().get(i);
            cities.add(itinerary.getCity());
            if(isTooLarge(address, TextUtils.join(", ", cities))) {
                // A first city that alone is too wide stays shown, so it is not counted.
                cityCount.setVisibility(cities_count > 1 ? View.VISIBLE : View.INVISIBLE);
                // Math.max keeps the count right when the very first city is already too wide. In
                // that case i=0, and with 3 cities the counter reads "+2" while that one city is
                // still displayed.
                cityCount.setText("+"+(cities_count - Math.max(i, 1)));
                if(cities.size()>1)
                    cities.remove(cities.size()-1);
                break;
            }else {
                cityCount.setVisibility(View.INVISIBLE);
            }
        }
        address.setText(TextUtils.join(", ", cities));
    }

    /**
     * Measures with the text view's own Paint, so the result follows its current font and size.
     */
    private boolean isTooLarge(TextView text, String newText) {
        float textWidth = text.getPaint().measureText(newText);
        return textWidth > mAllowedWidth;
    }


    /**
     * Shows the earliest start and latest end as two-digit day and short month name, joined by " -
     * ". The trip values are millisecond timestamps passed to Date.
     */
    public void setDates(Trip trip, TextView date) {
        String start_date = (String) DateFormat.format("dd MMM", new Date(trip.getMinStartDate()));
        String finish_date = (String) DateFormat.format("dd MMM", new Date(trip.getMaxEndDate()));
        date.setText(start_date + " - " + finish_date);
    }
}
