// Stand-in for the agent: one transaction, with the request's values read at its start.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpRequest;
import valvadex.agent.api.trace.HttpResponse;

public class TraceContext {
	public final String method, uri, url, query, host, userAgent;
	public final HttpResponse response;
	public final long start = System.currentTimeMillis();
	public long elapsed;
	public int status;
	public Throwable error;
	public boolean ended;

	public TraceContext(HttpRequest request, HttpResponse response) {
		method = request.getMethod();
		uri = request.getRequestURI();
		url = request.getRequestURL();
		query = request.getQueryString();
		host = request.getHostName();
		userAgent = request.getHeader("User-Agent");
		this.response = response;
	}

	public void handleMethodErrorStack(Throwable t) {
		error = t;
	}

	public void handleEndTxErrorStack(Throwable t) {
		error = t;
	}
}
