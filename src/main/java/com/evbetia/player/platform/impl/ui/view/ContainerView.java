/*
 * FrameLayout that exposes itself through an IContainerView bridge and holds back layout requests
 * while suspendLayout(true) is in effect.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerView;

public class ContainerView extends FrameLayout
{
	public IContainerView bridge;
	public boolean suspendRequestLayout = false;
	
	public ContainerView(Context context)
	{
		super(context);
		// Runs during construction, so a subclass override of createBridge executes before that
		// subclass's own field initializers.
		this.bridge = createBridge();
	}
	
	public IContainerView getContainerBridge()
	{
		return this.bridge;
	}
	
	public IContainerView createBridge()
	{
		return new ContainerViewBridge(this);
	}
    
    public void suspendLayout(boolean suspend)
    {
        this.suspendRequestLayout = suspend;
    }
    
    // layout requests are dropped while suspended
    @Override
    public void requestLayout()
    {
        if (!suspendRequestLayout)
        {
            super.requestLayout();            
        }
    }
}
