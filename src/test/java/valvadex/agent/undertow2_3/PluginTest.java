/*
 * Starts the example server once on port 18080 and checks, request by request, the transactions
 * the agent ends, each polled from TxTrace.ended and rendered as method, path, status and any
 * error message. Since that queue outlives each test, every request is followed by a short wait
 * proving no extra transaction arrived, so a duplicate fails the test that caused it.
 */
package valvadex.agent.undertow2_3;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import example.Example;

import io.undertow.server.HttpServerExchange;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;

/** Runs the example under the stand-in agent (Surefire's -javaagent) and reads the transactions that it ended. */
class PluginTest {
	static final String base = "http://localhost:18080";
	/**
	 * Pinned to HTTP/1.1 so the client sends plain requests with no HTTP/2 upgrade attempt.
	 */
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception {
		Example.main(new String[] {"18080"});
	}

	static CompletableFuture<HttpResponse<String>> send(String path) {
		return client.sendAsync(HttpRequest.newBuilder(URI.create(base + path)).build(), BodyHandlers.ofString());
	}

	static String next() throws InterruptedException {
		// Waits up to five seconds because transactions end on server threads, not in step with
		// the client's future.
		TraceContext ctx = TxTrace.ended.poll(5, SECONDS);
		assertNotNull(ctx, "no transaction ended");
		// For /blocking?fail this gives GET /blocking 500 blocking failed: the base is cut off,
		// the URL carries no query, and the message is added only when an error was recorded.
		return ctx.method + " " + ctx.url.replace(base, "") + " " + ctx.status + (ctx.error == null ? "" : " " + ctx.error.getMessage());
	}

	static void noMore() throws InterruptedException {
		// Anything ending after these 200 ms would show up in a later test's next() instead.
		assertNull(TxTrace.ended.poll(200, MILLISECONDS), "one transaction too many");
	}

	/** The one transaction of a request. */
	static String only(String path) throws Exception {
		send(path).get();
		String tx = next();
		noMore();
		return tx;
	}

	@Test
	void rootHandlerOpensOneTransactionPerRequest() throws Exception {
		assertEquals("GET /hello 200", only("/hello"));
		assertEquals("GET /nothing 404", only("/nothing"));
	}

	@Test
	void dispatchedTaskEndsTransactionOnWorker() throws Exception {
		assertEquals("GET /blocking 201", only("/blocking"));
		Method task = HttpServerExchange.class.getDeclaredMethod("getDispatchTask");
		task.setAccessible(true);
		// A bare exchange has no dispatch task, so the reflective getter returns null.
		assertNull(task.invoke(new HttpServerExchange(null)), "no task set, none to run");
	}

	@Test
	void routingEndsWithThrownOrKeptException() throws Exception {
		assertTrue(only("/fail").endsWith(" route failed"));
		assertEquals("GET /kept 500 kept", only("/kept"));
	}

	@Test
	void filterChainTracesServletAndResumedForward() throws Exception {
		assertEquals("GET /servlet/hello 200", only("/servlet/hello"));
		CompletableFuture<HttpResponse<String>> waiting = send("/servlet/wait");
		assertEquals("GET /servlet/wait 200", next());
		send("/servlet/resume").get();
		// The resume servlet forwards the parked request to /servlet/hello on another thread, so
		// the two transactions end in no fixed order.
		assertEquals(Set.of("GET /servlet/resume 200", "GET /servlet/hello 200"), Set.of(next(), next()));
		noMore();
		assertEquals("hello /servlet/hello", waiting.get().body());
	}

	@Test
	void exchangeListenerRecordsDispatchedException() throws Exception {
		assertEquals("GET /blocking 500 blocking failed", only("/blocking?fail"));
	}

	@Test
	void confFollowsConfigurationChange() throws Exception {
		Field enabled = Class.forName("valvadex.agent.undertow2_3.WeaveConf").getField("springboot_undertow_enabled");
		System.setProperty("springboot_undertow_enabled", "false");
		ConfObserver.run();
		assertFalse(enabled.getBoolean(null));
		System.clearProperty("springboot_undertow_enabled");
		ConfObserver.run();
		assertTrue(enabled.getBoolean(null));
	}
}
