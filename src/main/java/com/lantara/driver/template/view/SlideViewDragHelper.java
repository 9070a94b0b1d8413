/*
 * Drag callback for SlideView that lets only the inner card move and keeps it between 0 and the
 * card's own width. Once the card passes 30% of that width, the callback shows the check mark and
 * a green background. On release it settles the card at 0 or at full width, and calls the
 * listener's onDragComplete in the latter case.
 */
package com.lantara.driver.template.view;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;

import com.lantara.driver.template.R;

public class SlideViewDragHelper extends ViewDragHelper.Callback {

    private SlideView mSlideView;

    public SlideViewDragHelper(SlideView slideToConfirmView) {
        this.mSlideView = slideToConfirmView;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        int leftBound = 0;
        // Clamps to [0, width]: with a width of 400, left -20 becomes 0 and 450 becomes 400.
        int rightBound = mSlideView.mCardView.getWidth();
        return Math.min(Math.max(left, leftBound), rightBound);
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top,
                                      int dx, int dy) {
        // The threshold is 30% of the card width, which is 120 px for a 400 px card.
        if (left > mSlideView.mCardView.getWidth() * 0.3f) {
            mSlideView.mCheckView.setScaleX(1.0f);
            mSlideView.mCheckView.setScaleY(1.0f);

            mSlideView.setCardBackgroundColor(
                    ContextCompat.getColor(mSlideView.getContext(), R.color.green_500));
        } else {
            mSlideView.mCheckView.setScaleX(0.0f);
            mSlideView.mCheckView.setScaleY(0.0f);
            mSlideView.resetBackgroundColor();
        }
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
        // A non-zero range lets the helper capture a drag even over the clickable title.
        return mSlideView.mCardView.getWidth();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        int finalTop = 0;
        int finalLeft = 0;
        boolean completed = false;

        // After negation, a positive value means a leftward fling and a negative one a rightward
        // fling. Zero falls back to the 30% position check, so a 400 px card released at 150
        // completes.
        float velocity = -xvel;
        if (velocity > 0) {
            // Flung back towards the start: settle at the origin
        } else if (velocity < 0) {
            finalLeft = mSlideView.mCardView.getWidth();
            completed = true;
        } else {
            if (mSlideView.mCardView.getLeft() >
                    mSlideView.mCardView.getWidth() * 0.3f) {
                finalLeft = mSlideView.mCardView.getWidth();
                completed = true;
            }
        }

        SlideView.getViewDragHelper(mSlideView).settleCapturedViewAt(finalLeft, finalTop);
        mSlideView.invalidate();

        if (completed && SlideView.getSlideViewDragListener(mSlideView) != null) {
            SlideView.getSlideViewDragListener(mSlideView).onDragComplete();
        }
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        return child == mSlideView.mCardView;
    }
}
