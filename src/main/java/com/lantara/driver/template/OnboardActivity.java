/*
 * Shows a five-page onboarding pager that the user steps through by tapping a frame, whose label
 * reads next until the last page and finish on it. Both page changes reported by the
 * ViewPagerIndicator and taps relabel the frame through updateAdvanceView. A tap on the last page
 * finishes the activity. If PrefUtils does not yet mark the tutorial as done, that tap first marks
 * it and opens the drive menu, so a repeat viewing just returns to the previous screen.
 */
package com.lantara.driver.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.PrefUtils;
import com.lantara.driver.template.view.ViewPagerIndicator;

/**
 * Activity to walk users through onboarding when they first get to the app.
 */
public class OnboardActivity extends LantaraActivity {

    ViewPager viewPager;
    PagerAdapter pagerAdapter;

    private TextView mAdvanceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        viewPager = (ViewPager) findViewById(R.id.vp_driver_onboard);
        // The adapter supplies OnboardFragment pages, each told its own index.
        pagerAdapter = new OnboardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        ViewPagerIndicator vpi = (ViewPagerIndicator) findViewById(R.id.vpi);
        vpi.setViewPager(viewPager);
        // Page changes are observed through the indicator after it is bound to the pager. Only
        // onPageSelected does anything.
        vpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateAdvanceView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Do nothing
            }
        });

        mAdvanceView = (TextView) findViewById(R.id.tv_onboard);
        // Starts at next because the pager opens on page 0.
        mAdvanceView.setText(getString(R.string.next));

        FrameLayout frame = (FrameLayout) findViewById(R.id.fl_onboard);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancePager();
            }
        });
    }

    /**
     * Index 4 is the last of the five pages counted by getCount. This check and the one in
     * advancePager must change together with that count.
     */
    private void updateAdvanceView(int position) {
        // last screen
        if (position == 4) {
            mAdvanceView.setText(getString(R.string.finish));
        } else {
            mAdvanceView.setText(getString(R.string.next));
        }
    }

    private void advancePager() {
        int current = viewPager.getCurrentItem();
        // For example, a tap on page 2 moves to page 3 and keeps next. A tap on page 4 falls to
        // the else branch instead.
        if (current < 4) {
            viewPager.setCurrentItem(++current);
            // Relabels with the new index, so a move from 3 to 4 switches the label to finish.
            updateAdvanceView(current);
        } else {
            // handle continue and done states
            if (isFirstViewing()) {
                storeCompleted();
                Intent driveMenu = new Intent(OnboardActivity.this, DriveMenuActivity.class);
                startActivity(driveMenu);
            }
            // Runs on the last page whether or not this is the first viewing.
            finish();
        }
    }

    private boolean isFirstViewing() {
        return !PrefUtils.isTutorialDone(this);
    }

    private void storeCompleted() {
        PrefUtils.setTutorialDone(this);
    }

    public class OnboardPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the fragments currently instantiated, keyed by position. Entries are added in
         * instantiateItem and removed in destroyItem.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public OnboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
            // that position yet. The index travels under the "position" key that OnboardFragment
            // reads.
            Fragment f = new OnboardFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The base class returns either the reattached existing fragment or one newly built by
            // getItem. Either way it is recorded under its position.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, f);

            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The entry is dropped before the base class detaches the fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
