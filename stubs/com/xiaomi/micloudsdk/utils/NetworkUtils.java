package com.xiaomi.micloudsdk.utils;

/**
 * Stand-in for the cloud SDK's NetworkUtils: only the HTTP method type this app uses.
 */
public class NetworkUtils {
    public enum HttpMethod {
        GET,
        POST
    }
}
