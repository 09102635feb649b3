/*
 * Starts an HTTP transaction for an exchange that has no context attached yet and stores the new
 * context on the exchange under WeaveConf.attachedCtx. It then proceeds to OriginMethod.call(),
 * because any tracing failure is caught first.
 */
package io.undertow.server;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow2_3.WeaveConf;

@Weaving
public class Connectors {

	static int errCnt = 30;

	public static void executeRootHandler(HttpHandler handler, HttpServerExchange exchange) {
		TraceContext attachedCtx = null;
		try {
			attachedCtx = exchange.getAttachment(WeaveConf.attachedCtx);
			if (attachedCtx == null) {
				ARequest aRequest = new ARequest(exchange);
		        AResponse aResponse = new AResponse(exchange);
		        TraceContext ctx = TxTrace.startHttpTx(aRequest, aResponse);
		        
		        if (ctx != null) {
		            exchange.putAttachment(WeaveConf.attachedCtx, ctx);
		        }				
			}
		} catch(Throwable t) {
			// Logging is limited to the first 30 failures counted down by errCnt.
			if (errCnt-- > 0) {
				Logger.println("undertow-server-2.3", t);
			}
		}
		OriginMethod.call();
		
	}


}
