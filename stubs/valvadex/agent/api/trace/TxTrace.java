// Stand-in for the agent: starts and ends HTTP transactions; each ended one is printed and offered to a queue.
package valvadex.agent.api.trace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	public static final BlockingQueue<TraceContext> ended = new LinkedBlockingQueue<>();

	public static TraceContext startHttpTx(HttpRequest request, HttpResponse response) {
		return new TraceContext(request, response);
	}

	public static synchronized void endHttpTx(TraceContext ctx, Throwable thr) {
		if (ctx == null || ctx.ended) {
			return;
		}
		ctx.ended = true;
		ctx.elapsed = System.currentTimeMillis() - ctx.start;
		ctx.status = ctx.response.getStatus();
		if (thr != null) {
			ctx.error = thr;
		}
		if (TraceContextManager.getLocalContext() == ctx) {
			TraceContextManager.detach();
		}
		System.out.println(ctx.method + " " + ctx.url + " " + ctx.status + " " + ctx.elapsed + "ms" + (ctx.error == null ? "" : " " + ctx.error));
		ended.offer(ctx);
	}

	public static void endHttpTxAnyway(TraceContext ctx, Throwable thr) {
		endHttpTx(ctx, thr);
	}
}
