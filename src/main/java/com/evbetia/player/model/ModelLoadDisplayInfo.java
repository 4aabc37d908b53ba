/*
 * Summarises a list of load records for display. It drops records whose update handler shares an
 * id with an earlier record, counts finished and failed loads, and picks a capped set of entries
 * to show, loading ones first and then queued ones.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.util.CollectionsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelLoadDisplayInfo {

	/**
	 * Records in LOADING status, in input order. Only filled by getLoadDisplayInfo.
	 */
	public List<ModelLoadInfo> activeElements = CollectionsUtil.newArrayList();
	public List<ModelLoadInfo> pendingElements = CollectionsUtil.newArrayList();
	/**
	 * The capped selection shown to the user. It stays empty when either limit passed to
	 * getLoadDisplayInfo is null.
	 */
	public List<ModelLoadInfo> displayElements = CollectionsUtil.newArrayList();
	public int loadCount;
	public int finishedCount;
	public int errorCount;

	
	public static ModelLoadDisplayInfo getLoadDisplayInfo(List<ModelLoadInfo> itemsList, Integer maxActive, Integer maxDisplay) {
		ModelLoadDisplayInfo displayInfo = new ModelLoadDisplayInfo();
		Set<Object> sharedIds = new HashSet<Object>();
		// Starts at the full list size and is lowered once for each record dropped as a shared
		// duplicate.
		displayInfo.loadCount = itemsList.size();
		
		for (ModelLoadInfo loadInfo : itemsList) {
			// Records whose handlers share an id count once. The first one seen is kept and later
			// ones are skipped entirely, so they add to no list or counter.
			if (loadInfo.getElement().getUpdateHandler() instanceof SharedUpdateHandlerDelegate){
				SharedUpdateHandlerDelegate<?> handler = (SharedUpdateHandlerDelegate<?>) loadInfo.getElement().getUpdateHandler();
				if (sharedIds.contains(handler.getSharedId())){
					displayInfo.loadCount--;
					continue;
				} else {
					sharedIds.add(handler.getSharedId());
				}
			}
			
			if (ModelLoadInfo.ModelLoadStatus.LOADING.equals(loadInfo.getStatus())) {
				displayInfo.activeElements.add(loadInfo);
			} else if (ModelLoadInfo.ModelLoadStatus.COMPLETE.equals(loadInfo.getStatus())) {
				displayInfo.finishedCount++;
			} else if (ModelLoadInfo.ModelLoadStatus.ERROR.equals(loadInfo.getStatus())) {
				// An error also counts as finished, so finishedCount includes errorCount.
				displayInfo.errorCount++;
				displayInfo.finishedCount++;
			} else if (ModelLoadInfo.ModelLoadStatus.QUEUED.equals(loadInfo.getStatus())) {
				displayInfo.pendingElements.add(loadInfo);
			}
		}
		if (maxActive != null && maxDisplay != null) {
			// Queued entries are only added while the total shown is below the smaller limit. For
			// example, with maxActive 3, maxDisplay 5, two loading and four queued records, the
			// result shows the two loading records plus one queued record.
			int maxPending = Math.min(maxActive, maxDisplay);
			Iterator<ModelLoadInfo> activeIter = displayInfo.activeElements.iterator();
			// Loading entries fill up to maxActive, even when maxDisplay is smaller.
			while (displayInfo.displayElements.size() < maxActive && activeIter.hasNext()) {
				displayInfo.displayElements.add(activeIter.next());
			}
			Iterator<ModelLoadInfo> pendingIter = displayInfo.pendingElements.iterator();
			while (displayInfo.displayElements.size() < maxPending && pendingIter.hasNext()) {
				displayInfo.displayElements.add(pendingIter.next());
			}
		}
		return displayInfo;
	}

}
