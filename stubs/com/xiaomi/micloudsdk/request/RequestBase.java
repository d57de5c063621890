package com.xiaomi.micloudsdk.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's RequestBase: one request's method, JSON content and extra
 * parameters, flattened into the parameter map that Request sends.
 */
public abstract class RequestBase {
    /**
     * Parameter key that carries the content JSON as text.
     */
    public static final String PARAM_CONTENT = "content";

    public abstract boolean useGet();

    /**
     * @return the request's content object, or null when it has none
     */
    protected abstract JSONObject getContentJSON() throws JSONException;

    protected abstract void addExtraParam(Map<String, String> param);

    /**
     * The content JSON as text under "content" (left out when there is no content), then every
     * extra parameter.
     */
    public Map<String, String> getParamsMap() throws JSONException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        JSONObject content = getContentJSON();
        if (content != null) {
            params.put(PARAM_CONTENT, content.toString());
        }
        addExtraParam(params);
        return params;
    }
}
