/*
 * Shows a loading summary from the loadingview layout: a completed-over-total count and up to two
 * in-progress entries with labels and progress bars. setLoadingList recomputes everything from the
 * list it is given, so it can be called again as loading advances. Entries whose setter handler is
 * a SharedUpdateHandlerDelegate are counted once per shared id.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.util.CollectionsUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelLoadingView extends RelativeLayout {

	View loadView;
	int dispCount = 0;

	public ModelLoadingView(Context context) {
		super(context);
		loadView = LayoutInflater.from(context).inflate(R.layout.loadingview, this,true);
	}

	public void setLoadingList(List<ModelLoadInfo> loadingList) {

		Set<String> shared = new HashSet<String>();
		List<ModelLoadInfo> filteredList = CollectionsUtil.newArrayList();
		int complete = 0;
		int total = 0;
		// Only the first entry for each shared id is counted; later ones are skipped before either
		// counter moves. Example: five entries, two of them sharing an id, give a total of 4.
		for (ModelLoadInfo loadInfo: loadingList) {
			if (loadInfo.getElement().getSetterHandler() instanceof SharedUpdateHandlerDelegate) {
				SharedUpdateHandlerDelegate<?> delegate = (SharedUpdateHandlerDelegate<?>) loadInfo.getElement().getSetterHandler();
				if (shared.contains(delegate.getSharedId())) {
					continue;
				} else {
					shared.add(delegate.getSharedId());
				}
			}
			total++;
			// Entries that are neither LOADING nor COMPLETE add to the total only.
			if (ModelLoadInfo.ModelLoadStatus.LOADING.equals(loadInfo.getStatus())) {
			    filteredList.add(loadInfo);
            } else if (ModelLoadInfo.ModelLoadStatus.COMPLETE.equals(loadInfo.getStatus())) {
            	complete++;
            }
		}
		TextView tvLoading = (TextView)loadView.findViewById(R.id.tvLoading);
		// The total counts entries once per shared id, excluding the shared duplicates skipped above.
		tvLoading.setText("Loading\n"+complete+" / "+total+"\n");
		TextView tvLoadingEntryLabel[] = {
			(TextView)loadView.findViewById(R.id.tvLoadingEntry1Label),
			(TextView)loadView.findViewById(R.id.tvLoadingEntry2Label)
		};
		TextView tvLoadingEntryProgressLabel[] = {
		    (TextView)loadView.findViewById(R.id.tvLoadingEntry1ProgressLabel),
		    (TextView)loadView.findViewById(R.id.tvLoadingEntry2ProgressLabel)
	    };
		ProgressBar pbLoading[] = {
			(ProgressBar)loadView.findViewById(R.id.pbEntry1Loading),
			(ProgressBar)loadView.findViewById(R.id.pbEntry2Loading)
		};
		// Only the first two LOADING entries are shown, in list order; unused slots are emptied
		// and made INVISIBLE, so they keep their space in the layout.
		for (int i = 0; i < tvLoadingEntryLabel.length; i++) {
			if (i < filteredList.size()) {
				ModelLoadInfo loadInfo = filteredList.get(i);
				TextView tvEntry = tvLoadingEntryLabel[i];
				TextView tvEntryProgress = tvLoadingEntryProgressLabel[i];
				tvEntry.setText(loadInfo.getLabel());
				tvEntryProgress.setText(loadInfo.getProgressLabel());
				ProgressBar pbEntry = pbLoading[i];
				// A positive total gives a determinate bar at progress out of total, e.g. 30 of
				// 120 fills a quarter; otherwise the bar is reset and set indeterminate.
				if (loadInfo.getTotal() > 0) {
					pbEntry.setIndeterminate(false);
					pbEntry.setMax(loadInfo.getTotal());
					pbEntry.setProgress(loadInfo.getProgress());
				} else {
					pbEntry.setProgress(0);
					pbEntry.setMax(100);
					pbEntry.setIndeterminate(true);
				}
				tvEntry.setVisibility(View.VISIBLE);
				tvEntryProgress.setVisibility(View.VISIBLE);
				pbEntry.setVisibility(View.VISIBLE);
			} else {
				tvLoadingEntryLabel[i].setText("");
				tvLoadingEntryLabel[i].setVisibility(View.INVISIBLE);
				tvLoadingEntryProgressLabel[i].setText("");
				tvLoadingEntryProgressLabel[i].setVisibility(View.INVISIBLE);
				pbLoading[i].setVisibility(View.INVISIBLE);
			}
		}
	}
}
