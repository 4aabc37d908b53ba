/*
 * Describes the audience an item targets by age group and gender, and tests that description
 * against a live AudienceStatus. isMatches requires a status updated within the last 5000 ms and
 * sums presence and viewer counts for each category. It passes only when at least one age group
 * matches and at least one gender matches.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.audience.AudienceStatus;

import java.util.List;

public class Audience {
    public static final String CHILD = "child";
    public static final String ADULT = "adult";
    public static final String SENIOR = "senior";
    public static final String FEMALE = "F";
    public static final String MALE = "M";
    public static final String UNKNOWN = "U";
    @Expose
    public List<String> ageGroups;
    @Expose
    public List<String> genders;

    public boolean isMatches(AudienceStatus audienceStatus) {
        long time = System.currentTimeMillis();
        // lastUpdated is compared against currentTimeMillis, so a null status, or one more than
        // 5000 ms old, fails before any counts are checked.
        boolean result = (audienceStatus != null) && (audienceStatus.lastUpdated + 5000) >= time;

        if (result) {
            int child = audienceStatus.presenceChildren + audienceStatus.viewersChildren;
            int adult = audienceStatus.presenceAdults + audienceStatus.viewersAdults;
            int senior = audienceStatus.presenceSeniors + audienceStatus.viewersSeniors;

            int female = audienceStatus.presenceFemales + audienceStatus.viewersFemales;
            int male = audienceStatus.presenceMales + audienceStatus.viewersMales;
            int unknown = audienceStatus.presenceUnknown + audienceStatus.viewersUnknown;

            boolean whatAge = ageGroupMatch(CHILD, child) || ageGroupMatch(ADULT, adult) || ageGroupMatch(SENIOR, senior);
            boolean whatSex = genderMatch(FEMALE, female) || genderMatch(MALE, male) || genderMatch(UNKNOWN, unknown);
            result = whatAge && whatSex;
        }

        return result;
    }

    protected boolean ageGroupMatch(String group, int count) {
        return exactMatch(ageGroups, group, count);
    }

    protected boolean genderMatch(String genderStr, int count) {
        return exactMatch(genders, genderStr, count);
    }

    protected boolean exactMatch(List<String> thisList, String stringObjective, int intValue) {
        boolean result;
        // A null or empty list matches only when that category's count is zero. Example: with
        // genders null, female=2, male=0 and unknown=0, the male check is true, so the gender test
        // passes. If all three counts are positive, the gender test fails.
        if ((thisList == null) || thisList.isEmpty()) {
            result = intValue == 0;
        } else {
            result = false;

            // A listed value matches only when its count is positive, and an unlisted value never
            // matches.
            if (thisList.contains(stringObjective)) {
                if (intValue > 0) {
                    result = true;
                }
            }
        }

        return result;
    }
}
