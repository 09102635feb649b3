/*
 * A single shared completion listener that copies errors stored on the exchange by
 * DefaultResponseListener or ExceptionHandler into the attached TraceContext, then passes control
 * down the listener chain. It does not end the transaction itself.
 */
package valvadex.agent.undertow2_3;

import io.undertow.server.DefaultResponseListener;
import io.undertow.server.ExchangeCompletionListener;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.ExceptionHandler;

import valvadex.agent.trace.TraceContext;

public class WeaveEndExchangeListener implements ExchangeCompletionListener {
    
    public static final WeaveEndExchangeListener INSTANCE = new WeaveEndExchangeListener();

    private WeaveEndExchangeListener() {}

    @Override
    public void exchangeEvent(HttpServerExchange exchange, NextListener nextListener) {
        TraceContext ctx = exchange.getAttachment(WeaveConf.attachedCtx);
        Throwable throwable = null;
        if (ctx ==null) {
        	// Without a context there is nothing to record, but proceed() must still be called so
        	// the remaining completion listeners run.
        	nextListener.proceed();
        	return;
        }
        if (ctx != null) {
            
            // DefaultResponseListener 에 저장된 예외
            throwable = exchange.getAttachment(DefaultResponseListener.EXCEPTION);
            if (throwable != null) {
                ctx.handleMethodErrorStack(throwable);
                
            }
            
            // ExceptionHandler 에 저장된 예외
            throwable = exchange.getAttachment(ExceptionHandler.THROWABLE);
            // If both attachments hold a throwable, both are recorded.
            if (throwable != null) {
                ctx.handleMethodErrorStack(throwable);
            }
            
            nextListener.proceed();
        } 
    }

}
