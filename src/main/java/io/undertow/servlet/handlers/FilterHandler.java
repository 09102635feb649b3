/*
 * Starts and ends an HTTP transaction around a servlet filter chain call when Undertow's own
 * request and response implementations are passed in. The context is stored on the underlying
 * exchange, where the other woven handlers look it up, and OriginMethod.call() then runs the
 * chain. An exception from the chain is captured into thr, passed to the transaction end, and
 * rethrown.
 */
package io.undertow.servlet.handlers;

import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow.RequestUndertow;
import valvadex.agent.undertow.ResponseUndertow;
import valvadex.agent.undertow2_3.WeaveConf;

@Weaving
public class FilterHandler {
    @Weaving
    private static class FilterChainImpl implements FilterChain {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            TraceContext traceContext = null;
            Throwable thr = null;
            // Any other request or response type skips tracing entirely: traceContext stays null,
            // so the finally block does nothing.
            if (request instanceof HttpServletRequestImpl && response instanceof HttpServletResponseImpl) {
                HttpServletRequestImpl aRequest = (HttpServletRequestImpl)request;
                HttpServletResponseImpl aResponse = (HttpServletResponseImpl)response;
                
                TraceContext attachedCtx = aRequest.getExchange().getAttachment(WeaveConf.attachedCtx);
                // A new transaction starts only when none is attached to the exchange. It stays
                // attached while the chain runs, so the chain's nested calls open no second, and
                // only this call ends it.
                if (attachedCtx == null) {
                    RequestUndertow requestUndertow = new RequestUndertow(aRequest);
                    ResponseUndertow responseUndertow = new ResponseUndertow(aResponse);
                    traceContext = TxTrace.startHttpTx(requestUndertow, responseUndertow);
                    // The result of startHttpTx is passed to putAttachment even when it is null.
                    // With a null traceContext, the finally block neither ends a transaction nor
                    // removes the attachment.
                    aRequest.getExchange().putAttachment(WeaveConf.attachedCtx, traceContext);
                }
            }
            
            try {
                OriginMethod.call();
            } catch(Exception e) {
	            thr = e;
	            throw e;
            } finally {
                if (traceContext != null) {
                    TxTrace.endHttpTxAnyway(traceContext, thr);
                    ((HttpServletRequestImpl) request).getExchange().removeAttachment(WeaveConf.attachedCtx);
                }
            }
        }
    }
}
