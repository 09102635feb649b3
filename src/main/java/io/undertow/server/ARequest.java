/*
 * Adapts an Undertow exchange to the agent's request interface; each getter reads the exchange
 * when called, so TraceContext's constructor captures the values present at that moment.
 */
package io.undertow.server;

import valvadex.agent.api.trace.HttpRequest;

/**
 * The exchange's request values, as the transaction takes them at its start.
 */
public class ARequest implements HttpRequest {
	private final HttpServerExchange exchange;

	public ARequest(HttpServerExchange exchange) {
		this.exchange = exchange;
	}

	public String getMethod() {
		return exchange.getRequestMethod().toString();
	}

	public String getRequestURI() {
		return exchange.getRequestURI();
	}

	public String getRequestURL() {
		return exchange.getRequestURL();
	}

	public String getQueryString() {
		return exchange.getQueryString();
	}

	public String getHostName() {
		return exchange.getHostName();
	}

	public String getHeader(String name) {
		// Only the first value of a repeated header is returned, and null when the header is
		// absent.
		return exchange.getRequestHeaders().getFirst(name);
	}
}
