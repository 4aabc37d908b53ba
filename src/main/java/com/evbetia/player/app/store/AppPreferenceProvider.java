/*
 * Supplies SharedPreferences and resource-backed default values from one Android Context. The
 * default preferences file is named after the package plus "_preferences" and is opened in
 * multi-process mode. The three getDefault methods read a resource by id. If the resource is
 * missing, they fall back to the caller's stub and log that at debug level.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evbetia.player.app.conf.AppContext;

public class AppPreferenceProvider implements IPreferenceProvider {

    Context context;

    public AppPreferenceProvider(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public SharedPreferences getPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public static String getDefaultSharedPreferncesName(Context context) {
        // Example: the package com.sample.app gives com.sample.app_preferences, the same name the
        // platform uses for an app's default preferences file.
        return context.getPackageName() + "_preferences";
    }

    @SuppressWarnings("ResourceType")
    public SharedPreferences getDefaultPreferences() {
        return getPreferences(getDefaultSharedPreferncesName(context), Context.MODE_MULTI_PROCESS);
    }

    public String getDefaultString(int defaultValueId, String stub) {
        String value;
        try {
            value = context.getResources().getString(defaultValueId);
            value = (value != null) ? value : stub;
        } catch (Resources.NotFoundException ex) {
            value = stub;
            AppContext.logger().debug(this, "no value for resource " + defaultValueId);
        }
        return value;
    }

    public Integer getDefaultInt(int defaultValueId, Integer stub) {
        Integer value;
        try {
            value = context.getResources().getInteger(defaultValueId);
            // getInteger returns a primitive int that is boxed, so this null check never selects
            // the stub. Only the NotFoundException path does.
            value = (value != null) ? value : stub;
        } catch (Resources.NotFoundException ex) {
            value = stub;
            AppContext.logger().debug(this, "no value for resource " + defaultValueId);
        }
        return value;
    }

    public Boolean getDefaultBoolean(int defaultValueId, Boolean stub) {
        Boolean value;
        try {
            value = context.getResources().getBoolean(defaultValueId);
            // As with getDefaultInt, the boxed primitive is never null here, so the stub comes
            // only from the catch.
            value = (value != null) ? value : stub;
        } catch (Resources.NotFoundException ex) {
            value = stub;
            AppContext.logger().debug(this, "no value for resource " + defaultValueId);
        }
        return value;
    }

}
