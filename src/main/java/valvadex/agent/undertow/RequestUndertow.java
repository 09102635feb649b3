/*
 * Adapts Undertow's servlet request to the agent's request interface, delegating each getter to
 * the servlet API so the transaction records the values seen at the servlet layer.
 */
package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletRequestImpl;

import valvadex.agent.api.trace.HttpRequest;

/**
 * Undertow's servlet request values, as the transaction takes them at its start.
 */
public class RequestUndertow implements HttpRequest {
    private final HttpServletRequestImpl request;

    public RequestUndertow(HttpServletRequestImpl request) {
        this.request = request;
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getRequestURI() {
        return request.getRequestURI();
    }

    public String getRequestURL() {
        // The servlet API returns a freshly built StringBuffer of scheme, host, port and path,
        // without the query string.
        return request.getRequestURL().toString();
    }

    public String getQueryString() {
        return request.getQueryString();
    }

    public String getHostName() {
        return request.getServerName();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }
}
