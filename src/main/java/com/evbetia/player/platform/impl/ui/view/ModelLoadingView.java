/*
 * Shows a loading screen whose label reports download progress as a finished count against a
 * total. Callers hold the IModelLoadingView bridge, and its setLoadingList forwards the list to
 * the view. The view condenses the list into counts and formats them into the label.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.model.ModelLoadDisplayInfo;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IModelLoadingView;

import java.util.List;

public class ModelLoadingView extends RelativeLayout
{
	public static class ModelLoadingViewBridge extends ViewBridge implements IModelLoadingView
	{
		public ModelLoadingView view;
		
		public ModelLoadingViewBridge(ModelLoadingView view)
		{
			super(view);
			this.view = view;
		}
		
		@Override
		public void setLoadingList(List<ModelLoadInfo> loadInfoList)
		{
			this.view.setDownloadText(loadInfoList);
		}
	}
	
	public final View loadView;
	public final TextView titleText;
	public final ModelLoadingViewBridge viewBridge;
	
	public ModelLoadingView(Context context)
	{	
		super(context);
		this.viewBridge = new ModelLoadingViewBridge(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot set to true, inflate returns this view itself, so loadView is the root
		// and the label is found among the children just added.
		this.loadView = inflater.inflate(R.layout.loadingview, this, true);
		this.titleText = (TextView)this.loadView.findViewById(R.id.tvLoading);
	}
	
	private void setDownloadText(List<ModelLoadInfo> loadInfoList)
	{
		String text;
		// Only finishedCount and loadCount of the summary are used; with 3 of 5 loads done, they
		// fill the downloading_progress format arguments as 3, then 5.
		ModelLoadDisplayInfo displayInfo = ModelLoadDisplayInfo.getLoadDisplayInfo(loadInfoList, null, null);
		text = getContext().getResources().getString(R.string.downloading_progress, displayInfo.finishedCount, displayInfo.loadCount);
		this.titleText.setText(text);
	}
	
	public IModelLoadingView getModelLoadingViewBridge()
	{
		return this.viewBridge;
	}
}
