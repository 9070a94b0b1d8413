/*
 * Shows the settings layout under a toolbar with a back button; the layout is set in onCreate,
 * before onPostCreate sets up the toolbar.
 */
package com.lantara.driver.template;

import android.os.Bundle;

public class SettingsActivity extends LantaraActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Show back button in toolbar
        setToolbarBack();
    }
}
