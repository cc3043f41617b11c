/*
 * Stand-in for the intro library's AppIntro (package com.github.appintro), which no registry
 * reachable here serves. It has only what IntroActivity calls: an AppCompat activity that pages
 * through the slides given to addSlide(), in order, with a Done button that calls
 * onDonePressed() with the current slide.
 */
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public abstract class AppIntro extends AppCompatActivity {
    private final ArrayList<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(slides.get(pager.getCurrentItem()));
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
    }

    public void onDonePressed(Fragment currentFragment) {
    }
}
