/*
 * Instruments a container view for layout debugging: it counts measure passes, layout passes and
 * layout requests, and it can swallow layout requests while suspended. The nested bridge gives
 * callers resetLayoutStat through the IContainerDebugView interface, and resetLayoutStat prints
 * the three counters and clears them.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;

public class ContainerDebugView extends ContainerView
{
	public static class ContainerDebugViewBridge extends ContainerViewBridge implements IContainerDebugView
	{
		public ContainerDebugViewBridge(ViewGroup view)
		{
			super(view);
		}
		
		@Override
		public void resetLayoutStat()
		{
			((ContainerDebugView)getView()).resetLayoutStat();
		}
	}
	
	public long measureCount = 0;
	public long layoutCount = 0;
	public long requestLayoutCount = 0;
	/**
	 * Shadows the parent field of the same name, so suspendLayout and requestLayout in this class
	 * read and write only this copy.
	 */
	public boolean suspendRequestLayout = false;

	public ContainerDebugView(Context context)
	{
		super(context);
	}

	@Override
	public IContainerView createBridge()
	{
		return new ContainerDebugViewBridge(this);
	}

	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}
	
	public void resetLayoutStat()
	{
		// Prints only if a measure pass happened since the last reset, but clears all three
		// counters in either case.
		if (measureCount > 0)
			System.out.println("slideshowm slid measure=" + this.measureCount + " layout=" + this.layoutCount + " request" + this.requestLayoutCount);
		this.measureCount = 0;
		this.layoutCount = 0;
		this.requestLayoutCount = 0;
	}

	@Override
	public void requestLayout()
	{
		// The count is taken before the suspend check, so suppressed requests are still counted.
		++this.requestLayoutCount;
		if (!this.suspendRequestLayout)
		{
			super.requestLayout();
		}
	}

	@Override
	public void onMeasure(int w, int h)
	{
		super.onMeasure(w, h);
		++this.measureCount;
	}	

	@Override
	public void onLayout(boolean change, int l, int t, int r, int b)
	{
		super.onLayout(change, l, t, r, b);
		++this.layoutCount;
	}

	@Override
	public void suspendLayout(boolean suspend)
	{
		this.suspendRequestLayout = suspend;
	}
}
