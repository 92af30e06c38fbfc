// Stand-in for the APICloud app engine: one JavaScript call's parameters and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The page's callback: gets every answer of the call. */
    public interface Callback {
        void onSuccess(JSONObject ret, boolean deleteCallback);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        callback.onSuccess(ret, deleteCallback);
    }
}
