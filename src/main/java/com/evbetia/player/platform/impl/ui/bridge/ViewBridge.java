/*
 * Base adapter that exposes an Android View through the player's view interface. The constructor
 * stores the bridge as the view's tag, which getParent relies on to get back from a parent
 * ViewGroup to its bridge. The size, margin and gravity setters edit the view's layout params in
 * place, or create FrameLayout params when the view has none. Visibility is split into two flags,
 * visible (VISIBLE versus INVISIBLE) and displayed (not GONE), and each setter keeps the other
 * state intact. Click listeners share a single lazily installed touch listener, and size listeners
 * are wrapped in layout-change listeners that are kept in a map so they can be removed later.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBridge extends Loggable implements IView {

	public View view;

	/**
	 * Stays null until the first click listener is added, which is also when the touch listener is
	 * installed.
	 */
	public List<OnClickListener> onClickListeners;

	/**
	 * Maps each size listener to the layout-change wrapper added for it, so removal can detach the
	 * same wrapper.
	 */
	public Map<SizeChangeListener, View.OnLayoutChangeListener> layoutListeners;

	public ViewBridge(View view) {
		this.view = view;
		// This overwrites any existing tag on the view; getParent reads these tags back from
		// parent views.
		view.setTag(this);
	}

	public View getView() {
		return view;
	}

	public Context getContext() {
		return view.getContext();
	}

	@Override
	public void setAlpha(float alpha) {
		view.setAlpha(alpha);
	}

	@Override
	public IContainerView getParent() {
		// The parent is cast to ViewGroup. An untagged or differently tagged parent is logged and
		// wrapped in a new ContainerViewBridge on each call, so repeated calls do not return the
		// same object.
		ViewGroup parentViewGroup = (ViewGroup) view.getParent();
		if (parentViewGroup != null) {
			Object tag = parentViewGroup.getTag();
			if (tag instanceof ContainerViewBridge) {
				return (ContainerViewBridge) tag;
			}
			logError("parent tag is not a view bridge");
			return new ContainerViewBridge(parentViewGroup);
		} else {
			return null;
		}
	}

	@Override
	public void removeFromParent() {
		ViewGroup parentViewGroup = (ViewGroup) view.getParent();
		if (parentViewGroup != null)
			parentViewGroup.removeView(view);
	}

	@Override
	public void setPosition(float x, float y) {
		view.setX(x);
		view.setY(y);
	}

	@Override
	public void setRotation(float rotationDegree) {
		view.setRotation(rotationDegree);
	}

	@Override
	public void setDimensions(float layoutWidth, float layoutHeight) {
		// Sizes are rounded to whole pixels (100.5 becomes 101), and FrameLayout params are
		// created if the view has none.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(Math.round(layoutWidth), Math.round(layoutHeight));
		} else {
			lp.width = Math.round(layoutWidth);
			lp.height = Math.round(layoutHeight);
		}
		view.setLayoutParams(lp);
	}

	@Override
	public void setMargins(float marginLeft, float marginTop, float marginRight, float marginBottom) {
		// Existing MarginLayoutParams are edited in place and missing params become MATCH_PARENT
		// FrameLayout params. Params of any other type are logged and left unchanged.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		ViewGroup.MarginLayoutParams mp = null;
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			mp = (ViewGroup.MarginLayoutParams) lp;
		} else if (lp == null) {
			// create
			mp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (mp != null) {
			mp.setMargins(Math.round(marginLeft), Math.round(marginTop), Math.round(marginRight), Math.round(marginBottom));
			view.setLayoutParams(mp);
		} else {
			logError("can't set margins to layout params " + lp);
		}
	}

	@Override
	public boolean post(Runnable action) {
		return view.post(action);
	}

	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		return view.postDelayed(action, delayMillis);
	}

	@Override
	public boolean removeCallbacks(Runnable action) {
		return view.removeCallbacks(action);
	}

	/**
	 * Gravity can only be stored in FrameLayout or LinearLayout params; for other types it is
	 * logged, but the params are still reassigned.
	 */
	public void setLayoutGravitiy(int gravity) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = gravity;
		} else if (params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).gravity = gravity;
		} else {
			logError("can't assign gravitiy in " + params);
		}
		view.setLayoutParams(params);
	}

	@Override
	public void setPositionAlign(Alignment alignment) {
		setLayoutGravitiy(alignToGravity(alignment));
	}

	/**
	 * Null or unlisted values give NO_GRAVITY; for example, BOTTOM_RIGHT maps to RIGHT | BOTTOM.
	 */
	public static int alignToGravity(Alignment alignment) {
		if (Alignment.CENTER.equals(alignment))
			return Gravity.CENTER;
		if (alignment == null)
			return Gravity.NO_GRAVITY;
		switch (alignment) {
		case BOTTOM_CENTER:
			return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		case BOTTOM_RIGHT:
			return Gravity.RIGHT | Gravity.BOTTOM;
		case BOTTOM_LEFT:
			return Gravity.LEFT | Gravity.BOTTOM;
		case CENTER:
			return Gravity.CENTER;
		case CENTER_LEFT:
			return Gravity.LEFT | Gravity.CENTER_VERTICAL;
		case CENTER_RIGHT:
			return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		case TOP_CENTER:
			return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		case TOP_LEFT:
			return Gravity.LEFT | Gravity.TOP;
		case TOP_RIGHT:
			return Gravity.RIGHT | Gravity.TOP;
		}
		return Gravity.NO_GRAVITY;
    }

	@Override
	public void setVisible(boolean isVisible) {
		// Hiding only moves VISIBLE to INVISIBLE, so a GONE view stays GONE, while showing forces
		// VISIBLE even from GONE.
		if (!isVisible) {
			if (view.getVisibility() == View.VISIBLE)
				view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isVisible() {
		return view.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isDisplayed() {
		// An INVISIBLE view still counts as displayed.
		return view.getVisibility() != View.GONE;
	}

	@Override
	public void setDisplayed(boolean isDisplayed) {
		if (isDisplayed) {
			// Displaying only restores a GONE view, so an INVISIBLE view stays invisible.
			if (view.getVisibility() == View.GONE)
				view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void setScale(float scaleX, float scaleY) {
		view.setScaleX(scaleX);
		view.setScaleY(scaleY);
	}

	@Override
	public void setUnresctrictedMargins() {
		// Left and top margins become 0, and right and bottom margins become -1,073,741,824 (1024
		// cubed), which still fits in an int.
		setMargins(0, 0, -1024 * 1024 * 1024, -1024 * 1024 * 1024);
	}

	@Override
	public void bringToFront() {
		view.bringToFront();
	}

	@Override
	public void addOnClickListener(final OnClickListener listener) {
		if (onClickListeners == null) {
			onClickListeners = new ArrayList<OnClickListener>(1);
			// The touch listener is installed once and replaces any touch listener already set on
			// the view.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TouchEvent touchEvent = new TouchEvent(ViewBridge.this, event.getX(), event.getY());
					// Dispatch works on a copy, so listeners may add or remove listeners while a
					// touch is handled.
					OnClickListener[] listeners = onClickListeners.toArray(new OnClickListener[onClickListeners.size()]);
					boolean isInterceptingTouch = false;
					// Every listener gets the event even after one consumes it, and the touch is
					// consumed if any listener returns true.
					for (OnClickListener listener : listeners) {
						if (listener.onClick(touchEvent)) {
							isInterceptingTouch = true; // consume touch event
						}
					}
					return isInterceptingTouch;
				}
			});
		}
		onClickListeners.add(listener);
	}

	@Override
	public void removeOnClickListener(OnClickListener listener) {
		// The touch listener stays attached, and once the list is empty it simply returns false.
		if (onClickListeners != null)
			onClickListeners.remove(listener);
	}

	@Override
	public PointF getSize() {
		// Size comes from the last layout bounds, so it reads 0 by 0 before the first layout.
		return new PointF(view.getRight() - view.getLeft(), view.getBottom() - view.getTop());
	}

	@Override
	public void addSizeChangeListener(SizeChangeListener listener) {
		View.OnLayoutChangeListener layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				int width = right - left, height = bottom - top;
				int oldWidth = oldRight - oldLeft, oldHeight = oldBottom - oldTop;
				// A pure move, such as bounds 0,0,100,50 becoming 10,0,110,50, keeps the same size
				// and does not notify the listener.
				if (oldWidth != width || oldHeight != height) {
					listener.onSizeChange(this, width, height);
				}
			};
		if (layoutListeners == null)
			layoutListeners = new HashMap<>();
		// Adding the same listener twice replaces its map entry while both wrappers stay on the
		// view, so removal detaches only the newer one.
		layoutListeners.put(listener, layoutListener);
		view.addOnLayoutChangeListener(layoutListener);
	}

	@Override
	public void removeSizeChangeListener(SizeChangeListener listener) {
		if (layoutListeners != null) {
			View.OnLayoutChangeListener layoutListener = layoutListeners.remove(listener);
			view.removeOnLayoutChangeListener(layoutListener);
		}
	}

	@Override
	public void setIsOverlay() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean prepare(Runnable callback) {
		// The callback is not run, and true reports that the view is ready at once.
		return true; // nothing to prepare by default
	}

	/**
	 * A null alignment throws inside the switch. FIT_START gives absolute LEFT while FIT_END gives
	 * layout-relative END, and any other value centers.
	 */
	public static int scaleTypeToGravityX(ScaleAlignment align) {
		int gravity;
        switch (align) {
        case FIT_START:
            gravity = Gravity.LEFT;
            break;
        case FIT_END:
            gravity = Gravity.END;
            break;
        case FIT_CENTER:
        default:
            gravity = Gravity.CENTER_HORIZONTAL;
            break;
        }
		return gravity;
	}

	public static int scaleTypeToGravityY(ScaleAlignment align) {
        int gravity;
        switch (align) {
        case FIT_START:
            gravity = Gravity.TOP;
            break;
        case FIT_END:
            gravity = Gravity.BOTTOM;
            break;
        case FIT_CENTER:
        default:
            gravity = Gravity.CENTER_VERTICAL;
            break;
        }
		return gravity;
	}

	public static int scaleTypeToGravity(ScaleAlignment alignX, ScaleAlignment alignY) {
        // The two axis results are combined, so FIT_START and FIT_END give LEFT | BOTTOM.
        return scaleTypeToGravityX(alignX) | scaleTypeToGravityY(alignY);
	}

}
