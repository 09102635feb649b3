/*
 * Wraps request routing so that a transaction context already attached to the exchange is bound to
 * the running thread while routing runs, and the transaction is closed when routing finishes.
 * Errors thrown by routing, and errors that DefaultResponseListener or ExceptionHandler stored on
 * the exchange, are recorded on the context before TxTrace.endHttpTxAnyway is called.
 * WeaveEndExchangeListener is also registered, so errors stored on the exchange are recorded when
 * it completes.
 */
package io.undertow.server;

import io.undertow.server.handlers.ExceptionHandler;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow2_3.WeaveConf;
import valvadex.agent.undertow2_3.WeaveEndExchangeListener;

@Weaving
public class RoutingHandler {
    static int errCnt = 30;

    public void handleRequest(final HttpServerExchange exchange) throws Exception {
        TraceContext attachedCtx = exchange.getAttachment(WeaveConf.attachedCtx);

        Throwable thr = null;
        // The exchange's context is bound to the current thread and the completion listener is
        // registered before routing; the context is unbound again after it.
        if (attachedCtx != null) {
            TraceContextManager.attach(attachedCtx);
            exchange.addExchangeCompleteListener(WeaveEndExchangeListener.INSTANCE);
        }
        
        try {
            OriginMethod.call();
        } catch (Exception e) {
            if (attachedCtx != null) {
                attachedCtx.handleMethodErrorStack(e);
            }
            thr = e;
            throw e;
        } finally {

            try {
                // The attachment is read again rather than reusing attachedCtx, so the end step
                // uses whatever context is attached after routing. The detach below still depends
                // on the original value.
                TraceContext ctx = exchange.getAttachment(WeaveConf.attachedCtx);
                Throwable throwable = null;
                if (ctx != null) {
                    
                    // DefaultResponseListener 에 저장된 예외
                    throwable = exchange.getAttachment(DefaultResponseListener.EXCEPTION);
                    if (throwable != null) {
                        ctx.handleMethodErrorStack(throwable);
                        thr = throwable;
                    }
                    
                    // ExceptionHandler 에 저장된 예외
                    throwable = exchange.getAttachment(ExceptionHandler.THROWABLE);
                    if (throwable != null) {
                        ctx.handleMethodErrorStack(throwable);
                        // When both attachments hold a throwable, the ExceptionHandler one
                        // overwrites thr, so it is the one passed to endHttpTxAnyway.
                        thr = throwable;
                    }
                    
                    TxTrace.endHttpTxAnyway(ctx, thr);
                }
            }
            catch (Throwable t) {
		        if (errCnt-- > 0) {
		            Logger.println("undertow-server-2.3", t);
                }
            }
            if (attachedCtx != null) {
                TraceContextManager.detach();
            }
		}
    }
}
