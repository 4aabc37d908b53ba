package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Talk to seemetrix camera, provide simple, general events based on the camera result
 * concrete type
 * 
 */
public class SeemetrixAudienceProvider extends HTTPAudienceProvider {

	
	/**
	 * Event names passed to the events handler, one per age band and sex.
	 */
	protected final static String SX_CHILD_MALE = "sx-child-male";
	protected final static String SX_CHILD_FEMALE = "sx-child-female";
	protected final static String SX_YOUNG_MALE = "sx-young-male";
	protected final static String SX_YOUNG_FEMALE = "sx-young-female";
	protected final static String SX_ADULT_MALE = "sx-adult-male";
	protected final static String SX_ADULT_FEMALE = "sx-adult-female";
	protected final static String SX_SENIOR_MALE = "sx-senior-male";
	protected final static String SX_SENIOR_FEMALE = "sx-senior-female";
	
	public static final String VENDOR = "Seemetrix";
	
	@Override
	public IAudienceRresultParser getParser(){
		// A new parser is made on every poll.
		return new SeemetrixParser();
	}
	
	@Override
	public String getCameraURL() {

		StringBuilder b = new StringBuilder();
		b.append("http://").append(AppContext.getInstance().
				getSharedStore().getExternalCameraIP());
		
		return b.toString();
	}
	
	/**
	 * PRESENCE - people that are active around the room
	 * VIEWERS - people that are specifically looking into the screen
	 * 
	 * Present Logic -
	 * 
	 * Get all meaningful stats (presence + viewers). 
	 * Calculate the most prominent group according to this counter.
	 * Fire events for the top group in this category (e.g. the groups with the highest number - 3 children-male & 3 young-female, 
	 * then 2 events - "sx-child-male" & "sx-young-female").
	 * 
	 * 
	 */
	@Override
	public List<String> generateEvents(ICameraStatus response) {
		
		// Works only with the parser's own status type; any other type throws here, and run logs
		// it.
		final SeemetrixCameraStatus audience = (SeemetrixCameraStatus) response;
		
		// Holds only groups with a nonzero count, so nobody seen gives an empty list.
		List<Pair<String,Integer>> visible = new ArrayList<Pair<String,Integer>>();

		// children 
		if (audience.presenceChildMales > 0 || audience.viewersChildMales > 0 ){
			// Count is presence plus viewers; for example, 2 present and 1 viewing gives 3.
			visible.add(new Pair<String, Integer>(
					SX_CHILD_MALE, 
					audience.presenceChildMales + audience.viewersChildMales
			));
		}
		if (audience.presenceChildFemales > 0 || audience.viewersChildFemales > 0 ){
			visible.add(new Pair<String, Integer>(
					SX_CHILD_FEMALE, 
					audience.presenceChildFemales + audience.viewersChildFemales
			));
		}
		
		// young
		if (audience.presenceYoungMales > 0 || audience.viewersYoungMales > 0 ){
			visible.add(new Pair<String, Integer>(
					SX_YOUNG_MALE, 
					audience.presenceYoungMales + audience.viewersYoungMales
			));
		}
		if (audience.presenceYoungFemales > 0 || audience.viewersYoungFemales > 0){
			visible.add(new Pair<String, Integer>(
					SX_YOUNG_FEMALE, 
					audience.presenceYoungFemales + audience.viewersYoungFemales
			));
		}
		
		// adults
		if (audience.presenceAdultMales > 0 || audience.viewersAdultMales > 0 ){
			visible.add(new Pair<String, Integer>(
					SX_ADULT_MALE, 
					audience.presenceAdultMales + audience.viewersAdultMales
			));
		}
		if (audience.presenceAdultFemales > 0 || audience.viewersAdultFemales > 0 ){
			visible.add(new Pair<String, Integer>(
					SX_ADULT_FEMALE, 
					audience.presenceAdultFemales + audience.viewersAdultFemales
			));
		}
		
		// seniors
		if (audience.presenceSeniorMales > 0 || audience.viewersSeniorMales > 0){
			visible.add(new Pair<String, Integer>(
					SX_SENIOR_MALE, 
					audience.presenceSeniorMales + audience.viewersSeniorMales
			));
		}
		if (audience.presenceSeniorFemales > 0 || audience.viewersSeniorFemales > 0){
			visible.add(new Pair<String, Integer>(
					SX_SENIOR_FEMALE, 
					audience.presenceSeniorFemales + audience.viewersSeniorFemales
			));
		}
		
		// sort categories according to their desc presence/viewers values
		Collections.sort(visible, new Comparator<Pair<String,Integer>>(){

			@Override
			public int compare(Pair<String, Integer> left, Pair<String, Integer> right) {
				// Sorts descending by count. Collections.sort is stable, so equal counts keep the
				// order they were added, from child to senior, male before female.
				return right.second.compareTo(left.second);
			}});

		// create event list
		List<String> result = new ArrayList<String>();
		
		// select top group				
		if (!visible.isEmpty()) {

			// All groups tied at the top count are emitted; for example, counts 3, 3, 2 give the
			// first two names.
			int topPresence = visible.get(0).second.intValue();
			int index = 0;
			

			// The list is sorted descending, so this stops at the first lower count.
			while(index < visible.size() && visible.get(index).second.intValue() >= topPresence){
				result.add(visible.get(index).first);
				index ++;
			}
		}
		// Empty when no group had a nonzero count.
		return result;
	}
}
