package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletResponseImpl;

import valvadex.agent.api.trace.HttpResponse;

/**
 * Undertow's servlet response status, as the transaction reads it at its end.
 */
public class ResponseUndertow implements HttpResponse {
    private final HttpServletResponseImpl response;

    public ResponseUndertow(HttpServletResponseImpl response) {
        this.response = response;
    }

    public int getStatus() {
        return response.getStatus();
    }
}
