/*
 * Renders one onboarding page from its "position" argument. Page 0 shows a welcome title with the
 * app name and a subtitle. Pages 1 to 4 hide both and show an image and a text taken at index
 * position minus one.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment to show in main pager
 */
public class OnboardFragment extends Fragment {

    /**
     * Loaded in onCreate from R.array.onboard. It needs at least four entries, because pages 1 to
     * 4 read indexes 0 to 3.
     */
    private String[] textArray;

    /** The fragment argument representing the section number for this
     * fragment. */
    private int position = -1;

    /**
     * Holds one image for each of pages 1 to 4. For example, page 3 reads index 2, which is
     * list_3.
     */
    private int[] imageArray = new int[]{
            R.raw.list_1,
            R.raw.list_2,
            R.raw.list_3,
            R.raw.list_4
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the fragment is created, as OnboardPagerAdapter.getItem
        // does. Without them getArguments returns null and this line throws.
        position = args.getInt("position");

        textArray = getResources().getStringArray(R.array.onboard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_onboard, container, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);


        // For example, position 2 shows imageArray[1], which is list_2, and textArray[1]. Position
        // 0 takes the welcome branch.
        if(position > 0) {
            title.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            ImageView onboardImageView = (ImageView) v.findViewById(R.id.iv_onboard);
            onboardImageView.setImageResource(imageArray[position-1]);

            TextView onboardTextView = (TextView) v.findViewById(R.id.tv_onboard);
            onboardTextView.setText(textArray[position-1]);
        } else {
            title.setVisibility(View.VISIBLE);
            // The title string is formatted with the app name.
            title.setText(getString(R.string.welcome_to_client_title, getString(R.string.app_name)));
            subtitle.setVisibility(View.VISIBLE);
        }

        return v;
    }
}
