/*
 * Defines the base view contract that the text, video and web view interfaces extend: geometry
 * (margins, size, position, rotation, scale, alpha), visibility, click and size-change listeners,
 * posting of runnables, parent access and disposal. Its constants give sentinel sizes and bit
 * masks for alignment flags.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.ui.graphics.PointF;

public interface IView {
	
	/**
	 * Holds the touched view and the touch point; the view field is package-private with no
	 * getter, so only code in this package can read it.
	 */
	public class TouchEvent {
		
		float x, y;
		IView view;
		
		public TouchEvent(IView view, float x, float y) {
			super();
			this.view = view;
			this.x = x;
			this.y = y;
		}

        public float getX() {
			return x;
		}

        public float getY() {
			return y;
		}
		
	}
	
	public enum Alignment {
		
		TOP_LEFT(1), 
		BOTTOM_LEFT(3), 
		CENTER_LEFT(5),
		
		TOP_RIGHT(3),
		BOTTOM_RIGHT(2),
		CENTER_RIGHT(6),
		
		TOP_CENTER(5),
		BOTTOM_CENTER(6),
		CENTER(4),
		
		NONE(0)
		;
		
		int value;

		private Alignment(int value) {
			
			this.value = value;
			
		}
		
		public int maskValue(){
			return value;
		}
		
	}
	
	public interface SizeChangeListener {

		void onSizeChange(IView view, float width, float height);

	}
	
	public interface OnClickListener {

		boolean onClick(TouchEvent evt);

	}

	void setMargins(float left, float top, float right, float bottom);

	/**
	 * Scales left and right with sx and top and bottom with sy before calling the four-argument
	 * setMargins; with a null transform or one without scale the values pass through unchanged.
	 */
	default void setMargins(float left, float top, float right, float bottom, ScaleTransform transform) {
		
		if (transform != null && transform.hasScale()) {
			
			setMargins(transform.sx(left),
					transform.sy(top),
					transform.sx(right),
					transform.sy(bottom));
			
		} else {
			
			setMargins(left, top, right, bottom);
			
		}
		
	}
	
	void setDimensions(float width, float height);
	
	void setPosition(float x, float y);
	
	void setRotation(float rotationDegrees);
	
	void setAlpha(float alpha);

	void setScale(float scaleX, float scaleY);
	
	boolean prepare(Runnable endCallback);
	
	void setPositionAlign(Alignment alignment);

	void addOnClickListener(OnClickListener clickListener);
	
	void removeOnClickListener(OnClickListener clickListener);
	
	void addSizeChangeListener(SizeChangeListener listener);
	
	void removeSizeChangeListener(SizeChangeListener listener);
	
	void removeFromParent();

	PointF getSize();
	
	void setVisible(boolean visible);
	
	void setDisplayed(boolean displayed);
	
	boolean isDisplayed();

	boolean isVisible();

	boolean post(Runnable runnable);

	boolean postDelayed(Runnable runnable, long delayMillis);

	boolean removeCallbacks(Runnable runnable);

	void setUnresctrictedMargins();

    IContainerView getParent();

	void dispose();

	void bringToFront();

    void setIsOverlay();

	/**
	 * Negative sentinel sizes, kept apart from any real non-negative dimension.
	 */
	int WRAP_CONTENT = -2; 
	int MATCH_PARENT = -1;

	/**
	 * HMASK selects bits 0 to 7 of an int and VMASK bits 8 to 15.
	 */
	int HMASK = 0x000000ff;
	int VMASK = 0x0000ff00;
	
	/**
	 * Left and top share the value 1, right and bottom share 2, and both center masks alias
	 * CENTER_MASK (4), so a flag value on its own does not tell which axis it belongs to.
	 */
	int LEFT_MASK = 1;
	int TOP_MASK = 1;
	int RIGHT_MASK = 2;	
	int BOTTOM_MASK = 2;
	int CENTER_MASK = 4;
	
	int VCENTER_MASK = CENTER_MASK;
	int HCENTER_MASK = CENTER_MASK;
	
}
