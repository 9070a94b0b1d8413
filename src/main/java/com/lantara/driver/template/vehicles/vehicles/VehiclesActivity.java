/*
 * Shows a driver's vehicles in a tabbed pager and returns to its caller once a vehicle is chosen
 * or added. onCreate always builds a Fleet page. It also puts a Personal page in front of it,
 * unless the company settings forbid driver vehicles. The tabs and the add button appear only when
 * that Personal page exists, and the add button shows only while the Personal page is selected.
 * Picking a vehicle stores its id in preferences, and both picking and a successful add end with
 * RESULT_OK and finish. Search queries from the toolbar SearchView arrive through onNewIntent and
 * are pushed to the pages, and collapsing the search item pushes null.
 */
package com.lantara.driver.template.vehicles.vehicles;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.driver.template.LantaraActivity;
import com.lantara.driver.template.R;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.PrefUtils;
import com.lantara.driver.template.vehicles.addVehicle.AddVehicleActivity;

public class VehiclesActivity extends LantaraActivity implements VehiclesFragment.Callback {
    /**
     * Request code for the add-vehicle screen, matched in onActivityResult to tell its result
     * apart from others.
     */
    public static final int REQUEST_ADD_VEHICLE = 4001;
    private VehiclesPagerAdapter mAdapter;
    private FloatingActionButton mAddVehicleView;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);
        // The button must be looked up before setupViewPager runs, because that method sets its
        // visibility.
        mAddVehicleView = (FloatingActionButton) findViewById(R.id.fab_select_vehicle);
        mAddVehicleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VehiclesActivity.this, AddVehicleActivity.class);
                startActivityForResult(intent, REQUEST_ADD_VEHICLE);
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(pager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupTabs(tabLayout, pager);
    }

    private void setupViewPager(ViewPager viewPager) {
        mAdapter = new VehiclesPagerAdapter(getSupportFragmentManager());
        // The Personal page is added first so it sits at index 0, which the page listener below
        // relies on.
        if (canAddPersonalVehicles()) {
            mAddVehicleView.setVisibility(View.VISIBLE);
            mAdapter.addFragment(VehiclesFragment.newInstance(VehiclesFragment.TYPE_PERSONAL), getString(R.string.personal));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Position 0 is the Personal page, so the add button shows only there. When
                    // Personal is absent this listener is never added and the button stays hidden.
                    mAddVehicleView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            mAddVehicleView.setVisibility(View.GONE);
        }
        // The Fleet page is always present and always last: index 1 when Personal exists, index 0
        // otherwise.
        mAdapter.addFragment(VehiclesFragment.newInstance(VehiclesFragment.TYPE_FLEET), getString(R.string.fleet));
        viewPager.setAdapter(mAdapter);
    }

    private boolean canAddPersonalVehicles() {
        // Defaults to allowing. Only an explicit false from the driver permissions turns it off,
        // so a missing company, settings or permissions object leaves it true.
        boolean canAddVehicles = true;
        if (DriverUtils.getCompany(this) != null) {
            final Company company = DriverUtils.getCompany(this);
            if (company != null
                    && company.getCompanySettings() != null
                    && company.getCompanySettings().getDriverPermissions() != null
                    && !company.getCompanySettings().getDriverPermissions().isCanUseDriverVehicles()) {
                canAddVehicles = false;
            }
        }
        return canAddVehicles;
    }

    private void setupTabs(TabLayout tabLayout, ViewPager pager) {
        // Repeats the check from setupViewPager so tabs show exactly when there are two pages.
        // With only Fleet, the strip is hidden.
        if (canAddPersonalVehicles()) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // setupWithViewPager builds its tabs from the adapter's page titles, so it needs the
            // adapter already set. onCreate ensures this by calling setupViewPager first.
            tabLayout.setupWithViewPager(pager);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vehicles, menu);
        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.vehicles_menuitem_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search item sends null to every page, so no query string stays
                // set on them.
                setSearchQuery(null);
                return true;
            }
        });
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add also closes this screen and passes RESULT_OK on to whoever started it.
        // A cancelled add leaves it open.
        if (requestCode == REQUEST_ADD_VEHICLE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onVehicleSelected(Vehicle vehicle) {
        // The choice is saved as the selected vehicle id before finishing. The caller gets
        // RESULT_OK with the id in preferences, not in an Intent extra.
        PrefUtils.setSelectedVehicleId(this, vehicle.getId());
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_SEARCH intents carry a query here; any other new intent is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setSearchQuery(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    private void setSearchQuery(String query) {
        // Walks every page the adapter holds and hands the query to each one that is a
        // VehiclesFragment, skipping null or other entries.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment fragment = mAdapter.getItem(i);
            if (fragment != null && fragment instanceof VehiclesFragment) {
                ((VehiclesFragment) fragment).setSearchQuery(query);
            }
        }
    }
}
