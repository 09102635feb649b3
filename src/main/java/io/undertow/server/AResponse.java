package io.undertow.server;

import valvadex.agent.api.trace.HttpResponse;

/**
 * The exchange's response status, as the transaction reads it at its end.
 */
public class AResponse implements HttpResponse {
	private final HttpServerExchange exchange;

	public AResponse(HttpServerExchange exchange) {
		this.exchange = exchange;
	}

	public int getStatus() {
		return exchange.getStatusCode();
	}
}
