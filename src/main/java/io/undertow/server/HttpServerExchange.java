package io.undertow.server;

import io.undertow.util.AbstractAttachable;
import io.undertow.util.HeaderMap;
import io.undertow.util.HttpString;

import java.util.Deque;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow2_3.WeaveConf;
import valvadex.agent.undertow2_3.WeaveEndExchangeListener;

@Weaving
public abstract class HttpServerExchange extends AbstractAttachable {
	
	private Runnable dispatchTask;

	
  public abstract HttpServerExchange addExchangeCompleteListener(final ExchangeCompletionListener listener);

  public abstract HeaderMap getRequestHeaders();

  public abstract Map<String, Deque<String>> getQueryParameters();

  public abstract HttpString getRequestMethod();

  public abstract String getRequestURI();

  public abstract String getRequestURL();

  public abstract String getQueryString();

  public abstract String getHostName();
  public abstract int getStatusCode();
  
  /**
   * If no task is stored, or the stored task is already a wrapper, the original getter's result is
   * returned. Otherwise the task is wrapped so the dispatched thread continues this thread's transaction.
   */
  Runnable getDispatchTask() {
  	Runnable task;
  	if (this.dispatchTask == null || this.dispatchTask instanceof WeaveHttpServerExchangeRunnable) {
  		task=(Runnable)OriginMethod.call();
  	}
  	else {
	  	// This may be null. In that case run() falls back to the context attached to the exchange.
	  	TraceContext ctx =TraceContextManager.getLocalContext();
	  	task = new WeaveHttpServerExchangeRunnable(this.dispatchTask, this, ctx);
  	}
  	return task;
  }
  
  static int errCnt = 30;

  class WeaveHttpServerExchangeRunnable implements Runnable {
  	Runnable runnable;
  	HttpServerExchange exchange;
  	TraceContext ctx;

  	WeaveHttpServerExchangeRunnable(Runnable runnable, HttpServerExchange serverExchange, TraceContext ctx) {
  		this.runnable=runnable;
  		this.exchange=serverExchange;
  		this.ctx=ctx;
  	}
  	
  	@Override
  	public void run() {
  		Throwable thr = null;
  		try {
  			// The wrapper may have been built before a context was attached, so the exchange is
  			// checked again at run time.
  			if (this.ctx==null) {
  				this.ctx=this.exchange.getAttachment(WeaveConf.attachedCtx);
  			}
  			if (this.ctx!=null) {
  				TraceContextManager.attach(this.ctx);
                // When the exchange completes, the listener records any exceptions Undertow stored
                // on it.
                this.exchange.addExchangeCompleteListener(WeaveEndExchangeListener.INSTANCE);
  			}
  		} catch(Throwable t) {
  			if (errCnt-- > 0) {
  				Logger.println("undertow-server-2.3", t);
  			}
  		}

  		try {
  			this.runnable.run();
  		} catch(Throwable t) {
  			if (ctx != null) {
  				this.ctx.handleEndTxErrorStack(t);
  			}
  			thr = t;
  			throw t;
  		} finally {
  			// The transaction ends whether the task returns or throws. Removing the attachment and
  			// detaching afterward means later lookups on this exchange or thread find no context.
  			TxTrace.endHttpTx(this.ctx,thr);
  			this.exchange.removeAttachment(WeaveConf.attachedCtx);
    		TraceContextManager.detach();
  		}
  	}
  }
}
