/*
 * Abstracts access to named and default SharedPreferences, and to resource-backed default values
 * that fall back to a caller-supplied stub.
 */
package com.evbetia.player.app.store;

import android.content.SharedPreferences;

public interface IPreferenceProvider {
    public SharedPreferences getDefaultPreferences();

    public String getDefaultString(int defaultValueId, String stub);

    public Integer getDefaultInt(int defaultValueId, Integer stub);

    public Boolean getDefaultBoolean(int defaultValueId, Boolean stub);

    public SharedPreferences getPreferences(String name, int mode);

}
