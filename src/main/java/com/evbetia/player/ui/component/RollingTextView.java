/*
 * Scrolls a single TextView across a fixed-size frame with an endlessly repeating animation built
 * by RollingAnimationFactory for the format's type and direction. The constructor turns the format
 * speed into pixels per second and adds the text view. start() marks the view as started and
 * builds the animation, which measures the text to get the distance travelled per cycle. The
 * layout listener retries that start once the text view has a non-empty size. stop(), reset() and
 * setContent() all clear the animation, so new content stays still until start() is called again.
 */
package com.evbetia.player.ui.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.ui.component.animation.IPausable;
import com.evbetia.player.ui.component.animation.RollingAnimationFactory;

public class RollingTextView extends FrameLayout {

    private TextView view;
    int width;
    int height;
    RollingTextFormatData format;

    /**
     * Zero means no movement: it stays zero when the format speed is not positive, and
     * startAnimation then does nothing.
     */
    float speedPixelPerSec = 0;
    private boolean isStarted;
    boolean isAnimationStarted = false;

    public interface OnCycleEndListener{
        void onCycleEnd(RollingTextView sender);
    }

    /**
     * Runs on every layout of the text view; while the view is started but no animation is
     * running, it starts one as soon as the text view has a positive width and height.
     */
    View.OnLayoutChangeListener layoutListener  = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(!isStarted){
                return;
            }

            if(!isAnimationStarted && right - left > 0 && bottom - top > 0){
                startAnimation();
            }
        }
    };

    OnCycleEndListener onCycleEndListener = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RollingTextView(Context context, int intWidth, int intHeight, RollingTextFormatData rollingTextFormat){
        super(context);

        width = intWidth;
        height = intHeight;
        format = rollingTextFormat;

        float speed = format.speed ;
        if(speed >0)
        {
            // Speed grows more slowly than linearly: a format speed of 10 gives 10 / (10 + 10) *
            // 60 = 30 px/s, and 100 gives 100 / (10 + 1) * 60, about 545 px/s.
            speedPixelPerSec = (speed / (10 + 100 / speed)) * 60;
        }
        view = new TextView(context);

        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setScrollContainer(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


        LayoutParams viewParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The large negative right and bottom margins widen the space FrameLayout offers the
        // child, so the text can be laid out larger than the frame instead of being squeezed to
        // its bounds.
        viewParams.setMargins(0, 0, -100000, -100000);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(viewParams);
        this.addView(view,viewParams);
        view.addOnLayoutChangeListener(layoutListener);

        view.setGravity(Gravity.CENTER);
        // Horizontal scrolling keeps the text on one line, so its measured width is the full text
        // length.
        if(format.isHorizontal()) {
            view.setMaxLines(1);
        }
    }

    protected RollingTextView(Context context){
        this(context, 200,700, new RollingTextFormatData());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Stops any running scroll before swapping text, because the old animation's distance was
     * measured for the old text; start() must be called again afterwards.
     */
    public void setContent(CharSequence formattedContent) {
        reset();
        view.setText(formattedContent);
    }

    public void start(){
        if(!isStarted){
            isStarted =true;
            startAnimation();
        }
    }
    public void stop(){
        if(isStarted){
            isStarted = false;
           stopAnimation();
        }
    }
    /**
     * Only animations that the factory returns as IPausable can be paused or resumed; other
     * animations keep running.
     */
    public void pause(){
        if(view.getAnimation() instanceof IPausable){
            ((IPausable) view.getAnimation()).pause();
        }
    }
    public void resume(){
        if(view.getAnimation() instanceof IPausable){
            ((IPausable) view.getAnimation()).resume();
            System.out.println("here");
        }
    }

    public void reset(){
        stop();
    }

    public boolean isStarted(){
        return isStarted;
    }

    public void setOnCycleEndListener(OnCycleEndListener listener){
        onCycleEndListener = listener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startAnimation() {
        // The isAnimationStarted check keeps start() and the layout listener from stacking two
        // animations on the same view.
        if(speedPixelPerSec <= 0 || view == null||isAnimationStarted) return;

        isAnimationStarted = true;
        Animation animation = createAnimation();

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each loop of the infinite animation fires a repeat, which counts as one cycle;
                // the flag mutes callbacks once stopAnimation has run.
                if(onCycleEndListener != null && isAnimationStarted){
                    onCycleEndListener.onCycleEnd(RollingTextView.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    private void stopAnimation() {
        if(view!=null)
        {
            view.clearAnimation();
        }
        isAnimationStarted = false;
    }

    public boolean isAnimationStarted(){
        return isAnimationStarted;
    }

    public RollingAnimationFactory.IAnimationFactory getAnimationFactory(String type){
        return RollingAnimationFactory.getInstance().getAnimationFactory(type);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Animation createAnimation() {
        // According to the orientation modify text view dimensions
        int layoutWidth, layoutHeight;
        long totalPixels;
        LayoutParams viewParams;
        // Vertical case: the width is fixed to the frame and the height is unbounded, so the
        // text's full height is measured. Travel per cycle is the frame height plus the text
        // height, which lets the text enter and leave completely.
        if(format.isVertical()){

            view.measure(
                    MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            layoutWidth = width;
            layoutHeight = view.getMeasuredHeight();

            totalPixels = height+ layoutHeight;
            viewParams = new LayoutParams(width, layoutHeight);
            viewParams.setMargins(0, 0, -100000, -100000);
        }else{
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );

            layoutHeight = height;
            layoutWidth = view.getMeasuredWidth();

            totalPixels = width + layoutWidth;
            viewParams = new LayoutParams(layoutWidth, height);
            viewParams.setMargins(0, 0, -100000, -100000);
        }
        // The new layout params give the text view exactly the measured size that the animation
        // moves.
        view.setLayoutParams(viewParams);

        Animation animation = getAnimationFactory(format.animationType).createAnimation(format.getDirection(), layoutWidth, layoutHeight);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        // Duration is distance divided by speed, in milliseconds: a 200 px frame with 400 px of
        // text travels 600 px, and at 30 px/s that takes 20000 ms.
        long duration = (long) (1000L * totalPixels / speedPixelPerSec);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        return animation;
    }
}
