package com.xiaomi.commonsdk;

import android.util.Log;

import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.micloudsdk.utils.NetworkUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.HashMap;
import java.util.Map;

import miui.cloud.sync.MiCloudStatusInfo;
import miui.cloud.sync.VipInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud common SDK: the account's quota and membership, asked of the drive
 * server through Request (so the "midrive.server" override applies to them too).
 */
public class CommonSdk {
    private static final String LOG_TAG = "CommonSdk";

    private static final String URL_BASE = "https://driveapi.cloud.example/v1/user/";

    /**
     * @param extraParams further query parameters, may be null
     */
    public static MiCloudStatusInfo getMiCloudStatusInfo(String uid, Map<String, String> extraParams,
            String locale) throws UnretriableException, RetriableException, AuthenticationException {
        Map<String, String> params = new HashMap<String, String>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        params.put("locale", locale);
        JSONObject data = request(URL_BASE + uid + "/quota", params);
        try {
            return new MiCloudStatusInfo(new MiCloudStatusInfo.QuotaInfo(data.getLong("total"),
                    data.getLong("used"), data.getBoolean("spaceFull")));
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static VipInfo getMiCloudMemberStatusInfo(String uid, String locale)
            throws UnretriableException, RetriableException, AuthenticationException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("locale", locale);
        JSONObject data = request(URL_BASE + uid + "/vip", params);
        VipInfo vipInfo = new VipInfo();
        try {
            vipInfo.vipName = data.getString("vipName");
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
        return vipInfo;
    }

    /**
     * GETs url and returns the answer's data object; a non-zero code becomes a RetriableException
     * when the answer says so, else an UnretriableException carrying the code.
     */
    private static JSONObject request(String url, Map<String, String> params)
            throws UnretriableException, RetriableException, AuthenticationException {
        try {
            JSONObject result = Request.requestServer(url, NetworkUtils.HttpMethod.GET, params, null);
            int code = result.getInt("code");
            if (code != 0) {
                Log.w(LOG_TAG, "request " + url + " failed: " + result);
                String description = result.optString("description");
                if (result.optBoolean("retriable")) {
                    throw new RetriableException(description, result.optLong("retryAfter") * 1000);
                }
                throw new UnretriableException(description + " reason:" + result.optString("reason"),
                        code);
            }
            return result.getJSONObject("data");
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
}
