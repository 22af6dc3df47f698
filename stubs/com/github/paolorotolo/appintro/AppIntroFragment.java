// Stand-in for AppIntro's AppIntroFragment (see AppIntro2): one slide with a title, an image and a
// description on a background colour, built in code.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * newInstance keeps the four values in the argument Bundle, which is restored when the fragment is
 * recreated, and onCreateView reads them back; the image takes whatever height the title and
 * description leave.
 */
public class AppIntroFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";

    public static AppIntroFragment newInstance(String title, String description, int imageDrawable, int bgColor) {
        AppIntroFragment fragment = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, description);
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        TextView title = new TextView(getContext());
        title.setText(args.getString(ARG_TITLE));
        title.setTextSize(24);
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt(ARG_DRAWABLE));
        TextView description = new TextView(getContext());
        description.setText(args.getString(ARG_DESC));
        layout.addView(title);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
        layout.addView(description);
        return layout;
    }
}
