/*
 * Fades a view in and out with alpha animations, stepping through hidden, fadingIn, visible and
 * fadingOut. show can arm a hide on the timer after the view has reached full opacity, and hide
 * drops that pending hide. A reversal in the middle of a fade starts from the alpha reached so
 * far, with a duration cut in proportion. Each end callback is posted to the view and acts only if
 * its animation is still mAnimation, so animations that were cancelled or replaced change nothing.
 */
package io.qualetor.otgcamera.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class FadeAnimator
{
    View mView;
    FadeState mState;
    /**
     * Holds at most one pending auto-hide; a new schedule replaces the old one.
     */
    MainThreadTimer mHideTimer = new MainThreadTimer();
    /**
     * The animation now running, or null; end callbacks compare against it to spot stale
     * animations.
     */
    Animation mAnimation;
    /**
     * Long.MAX_VALUE means stay shown until hide is called; reset to 0 once hidden.
     */
    long mDisplayInterval = 0;
    /**
     * Duration of a full fade between alpha 0 and 1; partial fades get a proportional share.
     */
    private long mFadeInterval;

    enum FadeState
    {
        hidden, // hidden
        fadingIn, //alpha increasing
        visible, //finished fading in
        fadingOut; //alpha decreasing
    }

    public FadeAnimator(View view, long fadeIntervalMillis)
    {
        mView = view;
        mFadeInterval = fadeIntervalMillis;
        // The view starts out GONE, which matches the hidden state.
        mView.setVisibility(View.GONE);
        mState = FadeState.hidden;
    }

    /**
     * Shows with no auto-hide.
     */
    public void show()
    {
        show(Long.MAX_VALUE);
    }

    /**
     * True while fading, so a view partway through a fade-out still counts as visible.
     */
    public boolean isVisible()
    {
        return mState != FadeState.hidden;
    }

    public void show(long displayIntervalMillis)
    {
        // Stored before the switch, so a call that is ignored during fadingIn still sets the
        // interval used when that fade-in ends.
        mDisplayInterval = displayIntervalMillis;

        switch (mState)
        {
            case hidden:
                // new fade-in allowed;
                float fromAlpha = 0;
                mAnimation = new AlphaAnimation(fromAlpha, 1);
                // Keeps the final alpha in place after the animation ends.
                mAnimation.setFillAfter(true);
                // With fromAlpha 0 this is the full interval, e.g. 400 ms.
                mAnimation.setDuration((int) (mFadeInterval * (1 - fromAlpha)));
                mAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Posting defers the state change to the view's thread; a cancelled
                        // animation still reports an end, but mAnimation was cleared or reassigned
                        // first, so the check fails.
                        mView.post(() ->
                        {
                            if (animation == mAnimation)
                            {
                                mState = FadeState.visible;
                                mAnimation = null;
                                // The countdown starts only once fade-in is done: show(2000) with
                                // a 400 ms interval starts the fade-out about 2400 ms after the
                                // call.
                                if (mDisplayInterval != Long.MAX_VALUE)
                                {
                                    mHideTimer.schedule(() -> hide(), mDisplayInterval);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                mState = FadeState.fadingIn;
                mView.setVisibility(View.VISIBLE);
                mView.startAnimation(mAnimation);
                break;

            case fadingIn:
                // ignore new fade in request;
                break;

            case fadingOut:
                // cut off the current animation
                Animation oldAnimation = mAnimation;
                // Cleared before cancel so the old animation's end callback fails the identity
                // check.
                mAnimation = null;
                fromAlpha = 0;
                if (oldAnimation != null)
                {
                    Transformation transformation = new Transformation();
                    // Starts from the alpha the fade-out has reached; if it has already ended,
                    // getTransformation returns false and fromAlpha stays 0.
                    if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation))
                        fromAlpha = transformation.getAlpha();
                    oldAnimation.cancel();
                }
                mAnimation = new AlphaAnimation(fromAlpha, 1);
                mAnimation.setFillAfter(true);
                // Time scales with the distance left: with a 400 ms interval and fromAlpha = 0.25, the
                // fade-in lasts 300 ms.
                mAnimation.setDuration((int) (mFadeInterval * (1 - fromAlpha)));
                mAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mView.post(() ->
                        {
                            if (animation == mAnimation)
                            {
                                mState = FadeState.visible;
                                mAnimation = null;
                                if (mDisplayInterval != Long.MAX_VALUE)
                                {
                                    mHideTimer.schedule(() -> hide(), mDisplayInterval);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                mState = FadeState.fadingIn;
                mView.setVisibility(View.VISIBLE);
                mView.startAnimation(mAnimation);
                break;

            case visible:
                // A repeat show() on a shown view cancels a pending hide; show(ms) restarts the
                // countdown from now.
                if (mDisplayInterval == Long.MAX_VALUE)
                    mHideTimer.cancel();
                else
                    mHideTimer.schedule(() -> hide(), mDisplayInterval);
                break;
        }
    }

    /**
     * Jumps straight to hidden from any state, with no fade, and drops any pending hide.
     */
    public void hideInstantly()
    {
        if (mAnimation != null)
        {
            Animation oldAnimation = mAnimation;
            mAnimation = null;
            oldAnimation.cancel();
        }
        mHideTimer.cancel();
        mState = FadeState.hidden;
        mDisplayInterval = 0;
        // Removes the filled-after alpha so the next fade-in starts from a clean view.
        mView.clearAnimation();
        mView.setVisibility(View.GONE);
    }

    public void hide()
    {
        // A hide still pending from an earlier show is dropped, so it can't cut a later show short.
        mHideTimer.cancel();
        float fromAlpha;
        switch (mState)
        {
            case visible:
                // new fade out allowed;
                fromAlpha = 1;
                mAnimation = new AlphaAnimation(fromAlpha, 0);
                mAnimation.setFillAfter(true);
                // fromAlpha is 1 here, so the fade-out takes the full interval.
                mAnimation.setDuration((int) (mFadeInterval * (fromAlpha)));
                mAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mView.post(() ->
                        {
                            if (animation == mAnimation)
                            {
                                mState = FadeState.hidden;
                                // GONE is set only after the fade-out completes, so the view stays
                                // laid out while it fades.
                                mView.setVisibility(View.GONE);
                                mAnimation = null;
                                mDisplayInterval = 0;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                // No setVisibility call here, since the view is already VISIBLE.
                mState = FadeState.fadingOut;
                mView.startAnimation(mAnimation);
                break;

            case fadingIn:
                // cut off the current animation
                Animation oldAnimation = mAnimation;
                mAnimation = null;
                fromAlpha = 1;
                if (oldAnimation != null)
                {
                    Transformation transformation = new Transformation();
                    // Fades out from the alpha reached so far; with a 400 ms interval and fromAlpha = 0.6,
                    // the fade-out lasts 240 ms.
                    if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation))
                        fromAlpha = transformation.getAlpha();
                    oldAnimation.cancel();
                }
                // same as the "visible" case from here on
                mAnimation = new AlphaAnimation(fromAlpha, 0);
                mAnimation.setFillAfter(true);
                mAnimation.setDuration((int) (mFadeInterval * (fromAlpha)));
                mAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mView.post(() ->
                        {
                            if (animation == mAnimation)
                            {
                                mState = FadeState.hidden;
                                mView.setVisibility(View.GONE);
                                mAnimation = null;
                                mDisplayInterval = 0;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                mState = FadeState.fadingOut;
                mView.startAnimation(mAnimation);
                break;

            // Nothing to start; the pending hide was still cancelled above.
            case fadingOut:
            case hidden:
                break;
        }
    }

}
