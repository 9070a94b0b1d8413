/*
 * Turns a card into a slide-to-confirm control: the inner card found after inflation is dragged
 * sideways by a ViewDragHelper whose callback, SlideViewDragHelper, clamps it, recolors this outer
 * card and settles it on release. Touches reach the helper through onInterceptTouchEvent and then
 * onTouchEvent, and each settle moves frame by frame through computeScroll. The child views stay
 * null until onFinishInflate runs, so setEnabled, the title tap and the slide-back methods need
 * inflation first. The static getters let the callback reach the helper and the listener that
 * setSlideViewDragListener stores.
 */
package com.lantara.driver.template.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.driver.template.R;

public class SlideView extends CardView {

    public ImageView  mArrowView;
    public ImageView  mCheckView;
    public TextView   mTitleView;
    public CardView   mCardView;

    private ViewDragHelper       mViewDragHelper;
    private SlideViewDragListener mSlideViewDragListener;

    public SlideView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // The callback reads this view's child fields, so drags only work once inflation has
        // filled them in.
        mViewDragHelper = ViewDragHelper.create(this, 1.0f, new SlideViewDragHelper(this));
        // Release speeds under 500 px/s reach the callback as zero, so a slow release is decided
        // by position instead.
        mViewDragHelper.setMinVelocity(500);

        // The card is flat, with no elevation shadow and no corner padding, so only its background
        // color shows the slide state.
        setCardElevation(0.0f);
        setMaxCardElevation(0.0f);
        setPreventCornerOverlap(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Adds the layout's views as children of this card; the lookups below depend on it.
        inflate(getContext(), R.layout.dr_view_slide_to_confirm, this);

        mArrowView = (ImageView) findViewById(R.id.dr_arrow_slide_to_confirm);
        mCheckView = (ImageView) findViewById(R.id.dr_check_slide_to_confirm);
        mTitleView = (TextView) findViewById(R.id.dr_title_slide_to_confirm);
        mTitleView.setOnClickListener(mTitleOnClickListener);
        mCardView  = (CardView) findViewById(R.id.dr_cardview_slide_to_confirm);
        resetBackgroundColor();
    }

    public void resetBackgroundColor() {
        setCardBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.gray_500));
    }

    // Tapping the title nudges the card to hint that it should be slid
    private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Slides the card right by the arrow margin over 200 ms, then bounces it back to 0
            // once that finishes.
            int transX = getResources().getDimensionPixelSize(R.dimen.dr_slide_arrow_left_margin);
            ObjectAnimator out = ObjectAnimator.ofFloat(mCardView, "translationX", transX);
            out.setInterpolator(new DecelerateInterpolator(2.5F));
            out.setDuration(200);

            ObjectAnimator in = ObjectAnimator.ofFloat(mCardView, "translationX", 0);
            in.setInterpolator(new BounceInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(in).after(out);
            animatorSet.start();
        }
    };

    public static ViewDragHelper getViewDragHelper(SlideView slideView) {
        return slideView.mViewDragHelper;
    }

    public static SlideViewDragListener getSlideViewDragListener(SlideView slideView) {
        return slideView.mSlideViewDragListener;
    }

    private boolean isDraggingOrSettling() {
        int state = mViewDragHelper.getViewDragState();
        return (state == ViewDragHelper.STATE_DRAGGING || state == ViewDragHelper.STATE_SETTLING);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Keeps scrolling parents from taking the gesture while the card is being slid.
        getParent().requestDisallowInterceptTouchEvent(true);

        int action = ev.getActionMasked();
        // A new press while a drag or settle is still running stops it, so the new gesture can
        // capture the card afresh.
        if (action == MotionEvent.ACTION_DOWN && isDraggingOrSettling()) {
            mViewDragHelper.abort();
        }

        return mViewDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches reach the helper here only while enabled; it then takes the whole gesture, so
        // the move and up events that follow a down come here too.
        if (isEnabled()) {
            mViewDragHelper.processTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setSlideViewDragListener(SlideViewDragListener listener) {
        this.mSlideViewDragListener = listener;
    }

    public void setSlideGroupBackgroundColor(int color) {
        mCardView.setCardBackgroundColor(color);
    }

    @Override
    public void computeScroll() {
        // Moves the settling card one frame and keeps requesting frames until the helper reports
        // the settle done.
        if (mViewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void smoothSlideToPosition() {
        // Sends the card back to the origin; a frame is requested only when the card is not
        // already there.
        if (mViewDragHelper.smoothSlideViewTo(mCardView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mArrowView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mTitleView.setTextColor(ContextCompat.getColor(getContext(),
                R.color.white_light));
        // Enabling or disabling also returns the card to the start.
        smoothSlideToPosition();
    }

    public void onPause() {
        smoothSlideToPosition();
    }
}
