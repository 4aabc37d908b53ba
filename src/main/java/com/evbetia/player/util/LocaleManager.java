/*
 * Builds English relative-time labels by filling the {0} placeholder of fixed templates. Each unit
 * method picks the singular template only for exactly 1 and fills in the number, and
 * getTimeAgoLabel can wrap the result. Example: getTimeAgoLabel(getTimeMinuteLabel(5, lang), lang)
 * gives 5 minutes ago, and getTimeMomentsLabel gives moments ago. One shared instance is reachable
 * through getInstance.
 */
package com.evbetia.player.util;

public class LocaleManager {

	public static final String labelTimeMinutes = "{0} minutes";
	public static final String labelTimeMinute = "{0} minute";
	public static final String labelTimeSeconds = "{0} seconds";
	public static final String labelTimeSecond = "{0} second";
	public static final String labelTimeHours = "{0} hours";
	public static final String labelTimeHour = "{0} hour";
	public static final String labelTimeDays = "{0} days";
	public static final String labelTimeDay = "{0} day";
	public static final String labelTimeWeeks = "{0} weeks";
	public static final String labelTimeWeek = "{0} week";
	public static final String labelTimeMonths = "{0} months";
	public static final String labelTimeMonth = "{0} month";
	public static final String labelTimeYears = "{0} years";
	public static final String labelTimeYear = "{0} year";
	public static final String labelTimeAgoPattern = "{0} ago";
	public static final String labelTimeMoments = "moments";

	/**
	 * Public and not final, so other code can replace the instance getInstance returns.
	 */
	public static LocaleManager instance = new LocaleManager();
	public static LocaleManager getInstance() {
		return instance;
	}
	
	/**
	 * Replaces every {0} in text with value; a null text gives null, and a null value makes
	 * String.replace throw.
	 */
	public String getLocaleText(String text, String language, String value) {
		if(text != null) {
			return text.replace("{0}",value);
		}
		return null;
	}
	
	public String getTimeAgoLabel(String time, String language) {
		return getLocaleText(labelTimeAgoPattern, language, time);
	}
	
	//The "moments ago" label
	public String getTimeMomentsLabel(String language) {
		return getLocaleText(labelTimeAgoPattern, language, labelTimeMoments);
	}
	
	public String getTimeSecondLabel(long number, String language) {
		// Only exactly 1 is singular: 0 gives 0 seconds and -1 gives -1 seconds.
		return getLocaleText(number==1?labelTimeSecond:labelTimeSeconds, language, Long.toString(number));
	}
	
	public String getTimeMinuteLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeMinute:labelTimeMinutes, language, Long.toString(number));
	}
	
	public String getTimeHourLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeHour:labelTimeHours, language, Long.toString(number));
	}
	
	public String getTimeDayLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeDay:labelTimeDays, language, Long.toString(number));
	}
	
	public String getTimeWeekLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeWeek:labelTimeWeeks, language, Long.toString(number));
	}
	
	public String getTimeMonthLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeMonth:labelTimeMonths, language, Long.toString(number));
	}
	
	public String getTimeYearLabel(long number, String language) {
		return getLocaleText(number==1?labelTimeYear:labelTimeYears, language, Long.toString(number));
	}
}
