/*
 * Turns a TruMedia camera status into audience event names for the dominant age and sex group. It
 * builds a status URL for camera index 0 from the shared external camera IP. It hands back a
 * TruMediaParser to read the reply. generateEvents then adds presence and viewer counts for each
 * of six groups and keeps only the groups tied for the highest total. The events are tm-prefixed
 * group names.
 */
package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TruMediaAudienceProvider extends HTTPAudienceProvider {
	public static final String VENDOR = "TruMedia";
	protected static final String TM_CHILD_MALE = "tm-child-male";
	protected static final String TM_CHILD_FEMALE = "tm-child-female";
	protected static final String TM_ADULT_MALE = "tm-adult-male";
	protected static final String TM_ADULT_FEMALE = "tm-adult-female";
	protected static final String TM_SENIOR_MALE = "tm-senior-male";
	protected static final String TM_SENIOR_FEMALE = "tm-senior-female";

	@Override
	public String getCameraURL() {
		// The host comes from the shared store on every call, so a changed camera IP applies to
		// the next request; the camera index is fixed at 0.
		return "http://" + AppContext.getInstance().getSharedStore().getExternalCameraIP() + "/promStatus.cgi?camIndex=0";
	}


	/**
	 * The cast below throws ClassCastException if given any other ICameraStatus type.
	 */
	@Override
	public List<String> generateEvents(ICameraStatus cameraStatus) {
		TruMediaCameraStatus tcs = (TruMediaCameraStatus) cameraStatus;
		final List<Pair<String, Integer>> rawEvents = new ArrayList<Pair<String, Integer>>();

		int cm = tcs.presenceChildMales;
		// A group is kept when either of its counts is positive, and its weight is presence plus
		// viewers, so a person counted in both is counted twice.
		if(cm>0||tcs.viewersChildMales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_CHILD_MALE, cm+tcs.viewersChildMales));
		}

		int cf = tcs.presenceChildFemales;
		if(cf>0||tcs.viewersChildFemales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_CHILD_FEMALE, cf+tcs.viewersChildFemales));
		}

		int am = tcs.presenceAdultMales;
		if(am>0||tcs.viewersAdultMales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_ADULT_MALE, am+tcs.viewersAdultMales));
		}

		int af = tcs.presenceAdultFemales;
		if(af>0||tcs.viewersAdultFemales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_ADULT_FEMALE, af+tcs.viewersAdultFemales));
		}

		int sm = tcs.presenceSeniorMales;
		if(sm>0||tcs.viewersSeniorMales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_SENIOR_MALE, sm+tcs.viewersSeniorMales));
		}

		int sf = tcs.presenceSeniorFemales;
		if(sf>0||tcs.viewersSeniorFemales>0) {
			rawEvents.add(new Pair<String, Integer>(TM_SENIOR_FEMALE, sf+tcs.viewersSeniorFemales));
		}

		// Sorts by count, highest first; Collections.sort is stable, so tied groups stay in
		// insertion order (child male, child female, adult male, adult female, senior male, senior
		// female).
		Collections.sort(rawEvents, new Comparator<Pair<String, Integer>>() {
			@Override
			public int compare(final Pair<String, Integer> a, final Pair<String, Integer> b) {
				return b.second.compareTo(a.second);
			}
		});

		final List<String> events = new ArrayList<String>();

		// With no positive counts the list stays empty. Otherwise every group equal to the top
		// count is returned: adult male 2, adult female 1+1, senior male 1 sorts to 2, 2, 1 and
		// yields [tm-adult-male, tm-adult-female].
		if(!rawEvents.isEmpty()) {
			int max = rawEvents.get(0).second;
			for (int i = 0; i < rawEvents.size(); i++) {
				if(rawEvents.get(i).second<max) {
					break;
				}
				events.add(rawEvents.get(i).first);
			}
		}


		return events;
	}

	@Override
	public IAudienceRresultParser getParser() {
		// A new parser per call, though its SAX factory and parser are static and shared by all
		// instances.
		return new TruMediaParser();
	}

}
