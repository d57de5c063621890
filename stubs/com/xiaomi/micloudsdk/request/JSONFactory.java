package com.xiaomi.micloudsdk.request;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's JSONFactory: only the string helper this app calls.
 */
public class JSONFactory {

    /**
     * Puts each pair as a string field. A null value removes the key, as JSONObject.put does.
     */
    @SafeVarargs
    public static void putString(JSONObject json, Pair<String, String>... pairs) throws JSONException {
        for (Pair<String, String> pair : pairs) {
            json.put(pair.first, pair.second);
        }
    }
}
