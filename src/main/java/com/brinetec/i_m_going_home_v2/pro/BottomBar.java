/*
 * Builds a horizontal black strip of equally weighted text items from a fixed label table and
 * highlights item 0 at construction. Every tap goes through the same highlight routine before the
 * optional listener is told.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * MainActivity's bottom bar: six items in a row, child index = item index
 * (0 radar, 1 map, 2 points, 3 tracks, 4 new point/track, 5 help).
 * A tap marks the item and tells the listener; setItemActiveIndex only marks.
 */
public class BottomBar extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * The order here sets each item's index, both as its child position and as the value passed to
     * the listener.
     */
    private static final int[] LABELS = {R.string.bottom_bar_radar, R.string.bottom_bar_map,
            R.string.bottom_bar_points, R.string.bottom_bar_tracks, R.string.bottom_bar_new,
            R.string.bottom_bar_help};

    private OnItemSelectedListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.BLACK);
        for (int i = 0; i < LABELS.length; i++) {
            // Copied into a final local so each anonymous click listener captures its own index
            // rather than the loop variable.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(LABELS[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 24, 0, 24);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemActiveIndex(index);
                    // The highlight changes even when no listener is set.
                    if (listener != null) listener.onItemSelected(index);
                }
            });
            // A width of 0 with weight 1 splits the bar's width evenly among the six items.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setItemActiveIndex(0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    // Only the marked item gets the highlight colours
    public void setItemActiveIndex(int index) {
        // Every child is visited, so an index outside 0 to 5, such as -1, clears all highlights.
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            item.setBackgroundColor(i == index ? Color.parseColor("#00BFFF") : Color.TRANSPARENT);
            item.setTextColor(i == index ? Color.WHITE : Color.GRAY);
        }
    }
}
