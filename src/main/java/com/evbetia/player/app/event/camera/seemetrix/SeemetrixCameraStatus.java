/*
 * Holds one camera reading as sixteen counters: a presence count and a viewers count for each sex
 * in each of four age groups (child, young, adult, senior). Counters start at zero and are either
 * filled from a parsed SeemetrixParser.Result or set directly through the public fields.
 * HTTPAudienceProvider calls hasAudience before generating events. SeemetrixAudienceProvider then
 * casts the status to this type and adds each group's presence and viewers counts to rank the
 * groups. Equality and hashing compare all sixteen counters.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.ICameraStatus;

public class SeemetrixCameraStatus implements ICameraStatus{

	
	/**
	 * Public and mutable. Each presence counter pairs with the matching viewers counter below, and
	 * generateEvents in SeemetrixAudienceProvider sums each pair; for example, presenceChildMales
	 * 2 plus viewersChildMales 1 gives 3 for sx-child-male.
	 */
	public int presenceChildMales = 0;
	public int presenceChildFemales = 0;
	public int presenceYoungMales = 0;
	public int presenceYoungFemales = 0;
	public int presenceAdultMales = 0;
	public int presenceAdultFemales = 0;
	public int presenceSeniorMales = 0;
	public int presenceSeniorFemales = 0;
	public int viewersChildMales = 0;
	public int viewersChildFemales = 0;
	public int viewersYoungMales = 0;
	public int viewersYoungFemales = 0;
	public int viewersAdultMales = 0;
	public int viewersAdultFemales = 0;
	public int viewersSeniorMales = 0;
	public int viewersSeniorFemales = 0;
	
	/**
	 * All counters stay zero, so hasAudience returns false for an instance left as built.
	 */
	public SeemetrixCameraStatus(){}
	
	/**
	 * Maps the parser's nested layout (section, then sex, then age group) onto the flat fields,
	 * for example presense.males.children into presenceChildMales. The result and its presense,
	 * viewers, males and females parts must be non-null, or a NullPointerException is thrown.
	 */
	public SeemetrixCameraStatus(SeemetrixParser.Result cameraResults){
		this.presenceChildMales = cameraResults.presense.males.children;
		this.presenceChildFemales = cameraResults.presense.females.children;
		this.presenceYoungMales = cameraResults.presense.males.youngs;
		this.presenceYoungFemales = cameraResults.presense.females.youngs;
		this.presenceAdultMales = cameraResults.presense.males.adults;
		this.presenceAdultFemales = cameraResults.presense.females.adults;
		this.presenceSeniorMales = cameraResults.presense.males.seniors;
		this.presenceSeniorFemales = cameraResults.presense.females.seniors;
		
		this.viewersChildMales = cameraResults.viewers.males.children;
		this.viewersChildFemales = cameraResults.viewers.females.children;
		this.viewersYoungMales = cameraResults.viewers.males.youngs;
		this.viewersYoungFemales = cameraResults.viewers.females.youngs;
		this.viewersAdultMales = cameraResults.viewers.males.adults;
		this.viewersAdultFemales = cameraResults.viewers.females.adults;
		this.viewersSeniorMales = cameraResults.viewers.males.seniors;
		this.viewersSeniorFemales = cameraResults.viewers.females.seniors;
	}
	
	@Override
	public String toString() {
		return "SeemetrixCameraStatus [presenceChildMales="
				+ presenceChildMales + ", presenceChildFemales="
				+ presenceChildFemales + ", presenceYoungMales="
				+ presenceYoungMales + ", presenceYoungFemales="
				+ presenceYoungFemales + ", presenceAdultMales="
				+ presenceAdultMales + ", presenceAdultFemales="
				+ presenceAdultFemales + ", presenceSeniorMales="
				+ presenceSeniorMales + ", presenceSeniorFemales="
				+ presenceSeniorFemales + ", viewersChildMales="
				+ viewersChildMales + ", viewersChildFemales="
				+ viewersChildFemales + ", viewersYoungMales="
				+ viewersYoungMales + ", viewersYoungFemales="
				+ viewersYoungFemales + ", viewersAdultMales="
				+ viewersAdultMales + ", viewersAdultFemales="
				+ viewersAdultFemales + ", viewersSeniorMales="
				+ viewersSeniorMales + ", viewersSeniorFemales="
				+ viewersSeniorFemales + "]";
	}

	/**
	 * Mixes the counters in alphabetical field order rather than declaration order. Any counter
	 * added to equals must also be added here, so that equal objects keep equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + presenceAdultFemales;
		result = prime * result + presenceAdultMales;
		result = prime * result + presenceChildFemales;
		result = prime * result + presenceChildMales;
		result = prime * result + presenceSeniorFemales;
		result = prime * result + presenceSeniorMales;
		result = prime * result + presenceYoungFemales;
		result = prime * result + presenceYoungMales;
		result = prime * result + viewersAdultFemales;
		result = prime * result + viewersAdultMales;
		result = prime * result + viewersChildFemales;
		result = prime * result + viewersChildMales;
		result = prime * result + viewersSeniorFemales;
		result = prime * result + viewersSeniorMales;
		result = prime * result + viewersYoungFemales;
		result = prime * result + viewersYoungMales;
		return result;
	}

	/**
	 * Compares the same sixteen counters field by field. Because getClass is compared, a subclass
	 * instance never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SeemetrixCameraStatus other = (SeemetrixCameraStatus) obj;
		if (presenceAdultFemales != other.presenceAdultFemales)
			return false;
		if (presenceAdultMales != other.presenceAdultMales)
			return false;
		if (presenceChildFemales != other.presenceChildFemales)
			return false;
		if (presenceChildMales != other.presenceChildMales)
			return false;
		if (presenceSeniorFemales != other.presenceSeniorFemales)
			return false;
		if (presenceSeniorMales != other.presenceSeniorMales)
			return false;
		if (presenceYoungFemales != other.presenceYoungFemales)
			return false;
		if (presenceYoungMales != other.presenceYoungMales)
			return false;
		if (viewersAdultFemales != other.viewersAdultFemales)
			return false;
		if (viewersAdultMales != other.viewersAdultMales)
			return false;
		if (viewersChildFemales != other.viewersChildFemales)
			return false;
		if (viewersChildMales != other.viewersChildMales)
			return false;
		if (viewersSeniorFemales != other.viewersSeniorFemales)
			return false;
		if (viewersSeniorMales != other.viewersSeniorMales)
			return false;
		if (viewersYoungFemales != other.viewersYoungFemales)
			return false;
		if (viewersYoungMales != other.viewersYoungMales)
			return false;
		return true;
	}

	/**
	 * True when the sum of all sixteen counters is positive. For example, one adult female viewer
	 * with every other counter at zero gives 1, so the camera counts as seeing an audience.
	 */
	@Override
	public boolean hasAudience() {
		return (
				presenceAdultFemales + presenceAdultMales 
				+ presenceChildFemales + presenceChildMales
				+ presenceSeniorFemales + presenceSeniorMales
				+ presenceYoungFemales + presenceYoungMales
				+ viewersAdultFemales + viewersAdultMales
				+ viewersChildFemales + viewersChildMales
				+ viewersSeniorFemales + viewersSeniorMales
				+ viewersYoungFemales + viewersYoungMales) > 0;
	}
	
	
	
}
