// Stand-in for AppIntro's AppIntro2: the published 4.x library is built on the old support library,
// not on androidx.fragment.app.Fragment, which MyIntro overrides. Shows the added slides one at a
// time with a Skip button and a Next button that turns into Done on the last slide.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AppIntro2 extends AppCompatActivity {
    public static final int SKIP_BUTTON_ID = View.generateViewId();
    public static final int NEXT_BUTTON_ID = View.generateViewId();
    private static final int CONTAINER_ID = View.generateViewId();

    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        Button skipButton = new Button(this);
        skipButton.setId(SKIP_BUTTON_ID);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        nextButton = new Button(this);
        nextButton.setId(NEXT_BUTTON_ID);
        nextButton.setOnClickListener(v -> {
            if (current < slides.size() - 1) {
                showSlide(current + 1);
            } else {
                onDonePressed(slides.get(current));
            }
        });
        bar.addView(skipButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) {
            showSlide(0);
        } else {
            // The shown slide is no longer the last one.
            nextButton.setText("Next");
        }
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(index)).commit();
        nextButton.setText(index == slides.size() - 1 ? "Done" : "Next");
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }
}
