/*
 * Holds three string keys for local configuration and compares them by value: equals and hashCode
 * both cover all three fields through the Objects helpers, so configs with the same keys match as
 * map keys. This class only reads the fields, which start null from the empty constructor.
 */
package com.evbetia.player.app.data.models;

import com.evbetia.player.util.Objects;

public class LocalConfig {
    private String screenKey;
    private String parametersKey;
    private String parametersName;

    public LocalConfig() {
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getParametersKey() {
        return parametersKey;
    }

    public String getParametersName() {
        return parametersName;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match, not instanceof, so a subclass instance never equals a LocalConfig.
        if (o == null || getClass() != o.getClass()) return false;
        LocalConfig that = (LocalConfig) o;
        return Objects.equal(screenKey, that.screenKey) && Objects.equal(parametersKey, that.parametersKey) && Objects.equal(parametersName, that.parametersName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(screenKey, parametersKey, parametersName);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("screenKey", screenKey)
                .add("parametersKey", parametersKey)
                .add("parametersName", parametersName)
                .toString();
    }
}
