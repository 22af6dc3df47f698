/*
 * Fills a ScrollView with one vertical LinearLayout and, for each index of LESSONS, adds a bold
 * title followed by the description at the same index of DESCRIPTIONS. The two arrays are
 * parallel: the loop bounds on LESSONS and reads DESCRIPTIONS by the same index, so both must keep
 * the same length and order. MainActivity shows this screen for bottom-bar item 5 and for the Yes
 * of its no-fix dialog.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Help screen: the twelve lessons of the intro (MyIntro), title and description each,
 * in one scrolling column built in code.
 */
public class helpFragment extends Fragment {

    /**
     * The loop runs to this array's length, so a shorter DESCRIPTIONS would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] LESSONS = {R.string.lesson_1, R.string.lesson_2, R.string.lesson_3,
            R.string.lesson_4, R.string.lesson_5, R.string.lesson_6, R.string.lesson_7,
            R.string.lesson_8, R.string.lesson_9, R.string.lesson_10, R.string.lesson_11,
            R.string.lesson_12};
    private static final int[] DESCRIPTIONS = {R.string.lesson_description_1,
            R.string.lesson_description_2, R.string.lesson_description_3,
            R.string.lesson_description_4, R.string.lesson_description_5,
            R.string.lesson_description_6, R.string.lesson_description_7,
            R.string.lesson_description_8, R.string.lesson_description_9,
            R.string.lesson_description_10, R.string.lesson_description_11,
            R.string.lesson_description_12};

    /**
     * The framework recreates a fragment through its public no-argument constructor, so this one
     * must stay.
     */
    public helpFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not dp, so the margin looks smaller on denser screens.
        column.setPadding(32, 32, 32, 32);
        for (int i = 0; i < LESSONS.length; i++) {
            TextView title = new TextView(getActivity());
            title.setText(LESSONS[i]);
            title.setTypeface(null, Typeface.BOLD);
            // Plain numbers passed to setTextSize are sp.
            title.setTextSize(18);
            title.setPadding(0, 24, 0, 8);
            column.addView(title);

            TextView description = new TextView(getActivity());
            description.setText(DESCRIPTIONS[i]);
            column.addView(description);
        }
        // A ScrollView takes a single direct child, which is why every row goes into one column.
        scrollView.addView(column);
        return scrollView;
    }
}
