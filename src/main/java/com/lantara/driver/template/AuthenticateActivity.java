/*
 * Entry screen offering sign-up and sign-in, with a view pager that shows a single intro logo
 * page. Each button starts its activity for a result, and an OK result from either one finishes
 * this screen as well.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

public class AuthenticateActivity extends LantaraActivity implements View.OnClickListener {

    public static final int REQUEST_SIGNUP = 1000;
    public static final int REQUEST_LOGIN = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new AuthenticatePagerAdapter(getSupportFragmentManager()));

        Button signUpButton = (Button) findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(this);

        Button signInButton = (Button) findViewById(R.id.signin_button);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-up or login leaves this screen open so the user can pick
        // again.
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_SIGNUP || requestCode == REQUEST_LOGIN)) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.signup_button) {
            startActivityForResult(new Intent(this, SignupActivity.class), REQUEST_SIGNUP);

        } else if (i == R.id.signin_button) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);

        }
    }

    /**
     * Supplies exactly one page; getItem returns null for any position other than 0, and the pager
     * never asks for one because getCount is 1.
     */
    public static class AuthenticatePagerAdapter extends FragmentPagerAdapter {

        public AuthenticatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new IntroLogoFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

}
