package com.lantara.driver.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment in the intro that holds the logo of the app.
 */
public class IntroLogoFragment extends Fragment {
	/**
	 * Inflated without attaching, because the fragment manager adds the view to the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_intro_logo, container, false);
	}
}
