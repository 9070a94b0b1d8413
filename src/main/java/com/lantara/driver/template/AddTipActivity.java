/*
 * Shows the tip and signature screen. The layout holds the fragment, the toolbar title is set on
 * each resume from the drive session's permissions, and ride action notices are passed on to that
 * fragment.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.lantara.android.sdk.model.Permissions;
import com.lantara.driver.template.utils.DriverUtils;

public class AddTipActivity extends BaseDriveActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_tip);

  }

  @Override
  public void onResume() {
    super.onResume();

    Toolbar toolbar = getActionBarToolbar();
    if(toolbar!=null)
    {
      // The title defaults to tip and signature. Only non-null permissions with add tip turned off
      // reduce it to signature alone, so null permissions keep both.
      boolean multiTitle = true;

      Permissions permissions = DriverUtils.getDriveSession(this).getPermissions();

      if(permissions != null && !permissions.isAddTip())
      {
        multiTitle = false;
      }

      toolbar.setTitle(multiTitle ?
              String.format("%s & %s", getString(R.string.tip), getString(R.string.signature)) :
              getString(R.string.signature));

    }

  }

  @Override
  protected void notifyRideActionTaken() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentById(R.id.dr_add_tip_fragment);
    // Forwards the notice only when the fragment exists and is a BaseDriveFragment; otherwise it
    // is dropped.
    if(fragment!=null && fragment instanceof BaseDriveFragment)
    {
      BaseDriveFragment baseFragment = (BaseDriveFragment)fragment;
      baseFragment.notifyRideActionTaken();
    }
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    setToolbarBack();
  }
}
