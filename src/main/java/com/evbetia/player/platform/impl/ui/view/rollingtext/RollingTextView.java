/*
 * Displays text that scrolls continuously inside a fixed width and height. The text sits in a
 * child TextView, and an endlessly repeating animation runs on that child. start and stop record
 * whether scrolling is wanted, while startAnimation and stopAnimation track whether an animation
 * is actually running. The layout listener links the two: it starts the animation once the text
 * has a real size, as long as scrolling is wanted and nothing is running. Each repeat of the
 * animation reports one finished cycle to an optional listener. setContent stops scrolling, so
 * callers call start again after changing text.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.view.animation.IPausable;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory;

@SuppressLint("ViewConstructor")
public class RollingTextView extends FrameLayout
{

    public interface OnCycleEndListener
    {
        void onCycleEnd(RollingTextView sender);
    }

    public TextView view;
    public int width;
    public int height;
    public RollingTextFormatData format;

    public float speedPixelPerSec = 0;
    public boolean isAnimationStarted = false;
    public boolean isStarted;

    public RollingTextView(Context context)
    {
        // The default size is 200 wide and 700 high, with a default format.
        this(context, 200, 700, new RollingTextFormatData());
    }

    public RollingTextView(Context context, int width, int height, RollingTextFormatData format)
    {
        super(context);
        this.width = width;
        this.height = height;
        this.format = format;

        // Turns the format's speed into pixels per second. For example, speed 10 gives 10 / (10 +
        // 10) * 60 = 30 px/s, and speed 50 gives 50 / (2 + 10) * 60 = 250 px/s. A speed of zero or
        // less leaves 0, and startAnimation then never animates.
        if (this.format.speed > 0)
        {
            this.speedPixelPerSec =
                    this.format.speed / ((100f / this.format.speed) + 10f) * 60f;
        }


        view = new TextView(context);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setScrollContainer(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        LayoutParams layoutParams = new FrameLayout.LayoutParams(
                this.width,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Large negative right and bottom margins let the TextView be laid out larger than this
        // frame instead of being squeezed to the frame's size.
        layoutParams.setMargins(0, 0, -100000, -100000);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(layoutParams);
        addView(view, layoutParams);

        view.addOnLayoutChangeListener(layoutListener);

        view.setGravity(Gravity.CENTER);

        // Horizontal scrolling keeps the text on a single line so the line can be measured as one
        // long width.
        if (this.format.isHorizontal())
        {
            view.setMaxLines(1);
        }
    }

    public void setContent(CharSequence content)
    {
        // Stops any running animation first; isStarted becomes false, so the new text stays still
        // until start is called.
        reset();
        view.setText(content);
    }

    public void start()
    {
        if (!isStarted)
        {
            isStarted = true;
            startAnimation();
        }
    }

    public void stop()
    {
        if (isStarted)
        {
            isStarted = false;
            stopAnimation();
        }
    }

    public void pause()
    {
        // Only animations from the rolling factory that implement IPausable can be paused; any
        // other animation keeps running.
        if(view.getAnimation() instanceof IPausable){
            ((IPausable)view.getAnimation()).pause();
        }
    }

    public void resume()
    {
        if(view.getAnimation() instanceof IPausable) {
            ((IPausable)view.getAnimation()).resume();
            System.out.println("here");
        }
    }

    public void reset()
    {
        stop();
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    public void setOnCycleEndListener(OnCycleEndListener value)
    {
        this.onCycleEndListener = value;
    }

    public final void startAnimation()
    {
        // Refuses to animate at zero speed and refuses to stack a second animation on one already
        // running.
        if (speedPixelPerSec > 0 && view != null && !isAnimationStarted)
        {
            isAnimationStarted = true;

            Animation animation = createAnimation();
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // Checking isAnimationStarted stops cycle reports from reaching the listener
                    // after stopAnimation has run.
                    if (onCycleEndListener != null && isAnimationStarted)
                    {
                        onCycleEndListener.onCycleEnd(RollingTextView.this);
                    }
                }
            });

            view.startAnimation(animation);
        }
    }

    public final void stopAnimation()
    {
        if (view != null)
        {
            view.clearAnimation();
        }

        // Cleared even without a view, so a later startAnimation can run again.
        isAnimationStarted = false;
    }

    public boolean isAnimationStarted()
    {
        return isAnimationStarted;
    }

    public RollingAnimationFactory.IAnimationFactory getAnimationFactory(String animationName){
        return RollingAnimationFactory.getInstance().getAnimationFactory(animationName);
    }

    /**
     * Measures the text along the scroll axis with no limit and pins the TextView's layout to that
     * measured size. The travel distance is the text length plus the frame length on that axis,
     * and the duration is that distance in milliseconds at speedPixelPerSec. For example, vertical
     * text 300 px tall in a 700 px frame at 30 px/s gives (300 + 700) * 1000 / 30, about 33333 ms
     * per cycle.
     */
    public final Animation createAnimation()
    {
        int fromWidth;
        int fromHeight;
        int widthOffset = 0;
        int heightOffset = 0;
        long duration;

        if (format.isVertical()) {
            // Vertical scrolling fixes the width to the frame and lets the height grow to fit the
            // wrapped text.
            view.measure(
                    MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            fromWidth = this.width;
            fromHeight = view.getMeasuredHeight();

            LayoutParams layoutParams = new FrameLayout.LayoutParams(this.width, fromHeight);
            layoutParams.setMargins(0, 0, -100000, -100000);
            view.setLayoutParams(layoutParams);

            heightOffset = this.height;
            duration = (long) ((fromHeight + heightOffset) * 1000L / speedPixelPerSec);
        } else {
            // Horizontal scrolling fixes the height and lets the single line grow as wide as it
            // needs to.
            view.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));

            fromWidth = view.getMeasuredWidth();
            fromHeight = this.height;

            LayoutParams layoutParams = new FrameLayout.LayoutParams(fromWidth, this.height);
            layoutParams.setMargins(0, 0, -100000, -100000);
            view.setLayoutParams(layoutParams);

            widthOffset = this.width;
            duration = (long) ((fromWidth + widthOffset) * 1000L / speedPixelPerSec);
        }

        // The factory is chosen by the format's animationType and given the direction and text
        // size; repeat, timing and interpolation are set here.
        Animation animation = getAnimationFactory(format.animationType).createAnimation(format.getDirection(), fromWidth, fromHeight);

        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        // Infinite restarts with a linear interpolator give a constant speed, and each restart
        // fires onAnimationRepeat.
        animation.setFillAfter(true);

        return animation;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //Disable touches
        return true;
    }

    public View.OnLayoutChangeListener layoutListener =
            new OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Retries startAnimation after a layout pass only when scrolling is wanted,
                    // nothing is running and the text has a non-zero width and height.
                    if (isStarted && !isAnimationStarted)
                    {
                        int currentWidth = right - left;
                        int currentHeight = bottom - top;
                        if ((currentWidth > 0) && (currentHeight > 0))
                        {
                            startAnimation();
                        }
                    }
                }
            };

    public OnCycleEndListener onCycleEndListener = null;
}
