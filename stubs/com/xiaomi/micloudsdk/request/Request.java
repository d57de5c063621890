package com.xiaomi.micloudsdk.request;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.micloudsdk.utils.CloudUtils;
import com.xiaomi.micloudsdk.utils.NetworkUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's Request: sends one cloud request over HTTP with the account's
 * cookie and turns the answer into a JSON object or one of the three SDK exceptions.
 * The system property "midrive.server" (for example "http://127.0.0.1:8080") replaces the scheme,
 * host and port of every URL; the path is kept.
 */
public class Request {
    private static final String LOG_TAG = "Request";

    public static final String SERVER_PROPERTY = "midrive.server";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * GET sends params in the query string, POST as a form body.
     *
     * @param headers extra request headers, may be null
     */
    public static JSONObject requestServer(String url, NetworkUtils.HttpMethod method,
            Map<String, String> params, Map<String, String> headers)
            throws JSONException, UnretriableException, RetriableException, AuthenticationException {
        String requestUrl = replaceServer(url);
        HttpURLConnection conn = null;
        try {
            String query = encodeParams(params);
            if (method == NetworkUtils.HttpMethod.GET && !query.isEmpty()) {
                requestUrl += (requestUrl.indexOf('?') < 0 ? "?" : "&") + query;
            }
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method.name());
            String cookie = getCookie();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == NetworkUtils.HttpMethod.POST) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            String answer = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (status == HttpURLConnection.HTTP_OK) {
                return new JSONObject(answer);
            }
            String message = "HTTP " + status + " " + method + " " + requestUrl + ": " + answer;
            Log.w(LOG_TAG, message);
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthenticationException(message);
            }
            if (status >= 500) {
                throw new RetriableException(message, getRetryAfter(conn));
            }
            throw new UnretriableException(message, status);
        } catch (IOException e) {
            Log.w(LOG_TAG, "request failed: " + method + " " + requestUrl, e);
            throw new RetriableException(e.toString(), 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Replaces "scheme://host[:port]" of url with the "midrive.server" property when it is set.
     */
    private static String replaceServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + path;
    }

    /**
     * "userId=<uid>; serviceToken=<token>" for the first com.xiaomi account, or null when there
     * is no account or no token.
     */
    private static String getCookie() {
        if (sContext == null) {
            return null;
        }
        Account account = CloudUtils.getXiaomiAccount(sContext);
        if (account == null) {
            return null;
        }
        String token = CloudUtils.getAuthToken(sContext, account);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return "userId=" + account.name + "; serviceToken=" + token;
    }

    private static String encodeParams(Map<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * @return the Retry-After header in milliseconds, or 0 when it is absent or not a number
     */
    private static long getRetryAfter(HttpURLConnection conn) {
        String retryAfter = conn.getHeaderField("Retry-After");
        if (retryAfter != null) {
            try {
                return Long.parseLong(retryAfter.trim()) * 1000;
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "bad Retry-After: " + retryAfter);
            }
        }
        return 0;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
