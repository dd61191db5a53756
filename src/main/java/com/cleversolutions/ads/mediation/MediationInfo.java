package com.cleversolutions.ads.mediation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network's own settings.
 */
public class MediationInfo {
    private final JSONObject settings;
    private final boolean demo;

    public MediationInfo(JSONObject settings, boolean demo) {
        this.settings = settings;
        this.demo = demo;
    }

    public boolean isDemo() {
        return demo;
    }

    public JSONObject readSettings() {
        return settings;
    }

    /**
     * @return the demo value in demo mode, else the network's setting, else the default.
     * @throws JSONException when the key is missing and there is no default.
     */
    public String getString(String key, String demoValue, String defaultValue) throws JSONException {
        if (demo) return demoValue;
        if (settings.has(key)) return settings.getString(key);
        if (defaultValue == null) throw new JSONException("No value for " + key);
        return defaultValue;
    }

    public long getLong(String key, long demoValue, Long defaultValue) throws JSONException {
        if (demo) return demoValue;
        if (settings.has(key)) return settings.getLong(key);
        if (defaultValue == null) throw new JSONException("No value for " + key);
        return defaultValue;
    }
}
