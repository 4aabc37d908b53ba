/*
 * Download phases, each carrying the lowercase name written to and read from the cached status
 * map.
 */
package com.evbetia.player.app.status.download;

public enum DownloadState {
	DOWNLOADING("downloading"),
	RETRYING("retrying"),
	COMPLETE("complete");
	
	String name;
	private DownloadState(String name) {
		this.name  = name;
	}
	
	public String getName(){
		return name;
	}
	
	public static DownloadState getByName(String name){
		for(DownloadState state:DownloadState.values()){
			if(state.getName().equals(name))
				return state;
		}
		// An unknown or null name yields null rather than an exception.
		return null;
	}
}
