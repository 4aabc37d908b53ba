/*
 * Holds audience counts split into presence and viewer categories and reports whether anyone is
 * there. Equality and hashing cover all four counts.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.event.camera.ICameraStatus

data class SonyCameraStatus (
    var presenceAdultMales:Int = 0,
    var presenceAdultFemales:Int = 0,
    var viewersAdultMales:Int = 0,
    var viewersAdultFemales:Int = 0,
    ) : ICameraStatus {
        override fun hasAudience(): Boolean {
            // True when the sum of all four counts is positive; all zeros, the default, means no
            // audience.
            return presenceAdultFemales + presenceAdultMales +  viewersAdultFemales + viewersAdultMales > 0
        }


    override fun toString(): String {
        return "SonyCameraStatus [presenceAdultMales=$presenceAdultMales, presenceAdultFemales=$presenceAdultFemales, viewersAdultMales=$viewersAdultMales, viewersAdultFemales=$viewersAdultFemales]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {return true}
        if (other !is SonyCameraStatus) { return false }
        return presenceAdultMales == other.presenceAdultMales &&
                presenceAdultFemales == other.presenceAdultFemales &&
                viewersAdultMales == other.viewersAdultMales &&
                viewersAdultFemales == other.viewersAdultFemales
        }

    /**
     * Combines the counts in field order with multiplier 31; for example counts 1,0,0,0 give 1,
     * then 31, 961 and finally 29791.
     */
    override fun hashCode(): Int {
        var result:Int = presenceAdultMales
        result = 31 * result + presenceAdultFemales
        result = 31 * result + viewersAdultMales
        result = 31 * result + viewersAdultFemales
        return result;
        }


    }
