/*
 * Single-method callback that inspects an HttpContext and returns whether to redirect.
 */
package cn.raldemex.android.http.client;

import org.apache.http.protocol.HttpContext;

public interface URIRedirector {

    boolean redirect(HttpContext httpContext);
}
