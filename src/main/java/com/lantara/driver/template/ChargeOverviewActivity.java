/*
 * Shows a two-page tabbed screen: page 0 is a ChargeOverViewFragment and page 1 is a
 * ChargeOverviewDetailsFragment. The inner pager adapter records each page fragment when it is
 * instantiated and drops it when it is destroyed. The activity uses that record to reach the
 * current page and pass it activity results, ride-action notices, and card and payment-method
 * requests. Each hand-off happens only when the current page has the needed type, so a call made
 * while the other page shows does nothing. Selecting a page makes its ride fragment re-read its
 * ride and refresh its display.
 */
package com.lantara.driver.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

public class ChargeOverviewActivity extends BaseDriveActivity {
    private ViewPager mViewPager;
    private ChargeOverviewPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charge_overview);

        mViewPager = (ViewPager)findViewById(R.id.vp_charge_overview);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tl_charge_overview);

        mPagerAdapter = new ChargeOverviewPagerAdapter(getSupportFragmentManager());
        // The adapter must be set before setupWithViewPager runs further down, so the tabs can
        // take their titles from getPageTitle.
        mViewPager.setAdapter(mPagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The first color is for unselected tabs and the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray_300), getResources().getColor(R.color.white_pure));

        // Refresh the ride details of the page that gets selected
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        mViewPager.setCurrentItem(position);
                        Fragment fragment = mPagerAdapter.getRegisteredFragment(position);
                        // Both pages are BaseRideFragment subclasses, so this passes whenever the
                        // page is registered. It is false when the lookup returns null for a page
                        // not yet instantiated.
                        if (fragment instanceof BaseRideFragment) {
                            BaseRideFragment rideFragment = (BaseRideFragment) fragment;
                            rideFragment.getRide();
                            // For the details page, onRideRefreshed rebuilds its rows from the
                            // ride it holds. Whatever ride value it has after getRide is the one
                            // shown.
                            rideFragment.onRideRefreshed(true);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        // This links tab taps and page swipes both ways. With two fixed tabs set to fill, each tab
        // takes half the width.
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only while page 0, the charge page, is showing. Any other page
        // gets nothing.
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof ChargeOverViewFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void notifyRideActionTaken() {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        // Here the check is against BaseDriveFragment, not BaseRideFragment. A page that is not a
        // BaseDriveFragment is skipped.
        if (fragment != null && fragment instanceof BaseDriveFragment) {
            BaseDriveFragment driveFragment = (BaseDriveFragment) fragment;
           driveFragment.notifyRideActionTaken();
        }
    }

    /**
     * This call and sendToUpdatePaymentMethod are no-ops unless the charge page is both current
     * and instantiated.
     */
    public void doGetUserCards() {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof ChargeOverViewFragment) {
            ChargeOverViewFragment chargeFragment = (ChargeOverViewFragment) fragment;
            chargeFragment.doGetUserCards();
        }
    }

    public void sendToUpdatePaymentMethod() {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof ChargeOverViewFragment) {
            ChargeOverViewFragment chargeFragment = (ChargeOverViewFragment) fragment;
            chargeFragment.sendToUpdatePaymentMethod();
        }
    }

    /**
     * This is an inner, non-static class so getPageTitle can call the activity's getString.
     */
    public class ChargeOverviewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps page position to the live fragment. It holds an entry only between instantiateItem
         * and destroyItem, so lookups for other positions return null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        public ChargeOverviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are ever requested, because getCount returns 2. Any other
            // position would return null.
            BaseRideFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ChargeOverViewFragment();
                    break;
                case 1:
                    fragment = new ChargeOverviewDetailsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment already held by the FragmentManager, for
            // example after recreation. Recording here, not in getItem, keeps the map filled in
            // that case too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the fragment is torn down, so lookups stop returning a
            // destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.charge_overview_title);
                case 1:
                    return getString(R.string.details);
            }
            // Reached only for positions outside 0 and 1.
            return "";
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
