/*
 * Reads one JSON object into final fields with the opt getters, so a missing key gives a default
 * instead of throwing. Strings default to "", icontype to 0 and id to -1. Every getter returns
 * what the constructor read.
 */
package com.baidu.easyroot.plugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One plugin of the list that ships in res/raw.
 */
public class PluginInfo {
    private final int id;
    private final String name;
    private final String packageName;
    private final String downloadUrl;
    private final String iconUrl;
    private final int iconType;
    private final String tips;
    private final String brief;
    private final String[] screenshots;

    public PluginInfo(JSONObject json) {
        // -1 when "id" is absent or not a number, so it cannot be mistaken for an id of 0.
        id = json.optInt("id", -1);
        name = json.optString("name");
        // The JSON key is spelled "packagename", all in lower case, and the same holds for
        // "downloadurl".
        packageName = json.optString("packagename");
        downloadUrl = json.optString("downloadurl");
        iconUrl = json.optString("icon");
        iconType = json.optInt("icontype");
        tips = json.optString("tips");
        brief = json.optString("brief");
        // A missing or non-array "screenshots" gives an empty array, never null, so callers can
        // always take its length; ["a","b"] gives length 2.
        JSONArray shots = json.optJSONArray("screenshots");
        screenshots = new String[shots == null ? 0 : shots.length()];
        for (int i = 0; i < screenshots.length; i++) {
            screenshots[i] = shots.optString(i);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconType() {
        return iconType;
    }

    public String getTips() {
        return tips;
    }

    public String getBrief() {
        return brief;
    }

    public String[] getScreenshots() {
        // Returns the array itself, so a caller that writes into it changes this object.
        return screenshots;
    }
}
