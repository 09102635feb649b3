// The example: a user's Undertow application on localhost (port from the first argument, 8080 by default), run under the
// stand-in agent to show the plug-in at work.
package example;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.util.ImmediateInstanceFactory;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Example {
	static final Queue<AsyncContext> parked = new ConcurrentLinkedQueue<>();

	public static void main(String[] args) throws Exception {
		DeploymentManager servlets = Servlets.defaultContainer().addDeployment(Servlets.deployment()
				.setClassLoader(Example.class.getClassLoader()).setContextPath("/servlet").setDeploymentName("example")
				.addServlets(Servlets.servlet("hello", Page.class).addMapping("/hello"),
						Servlets.servlet("wait", Page.class).addMapping("/wait").setAsyncSupported(true),
						Servlets.servlet("resume", Page.class).addMapping("/resume"))
				.addFilter(Servlets.filter("pass", Filter.class, new ImmediateInstanceFactory<Filter>((req, resp, chain) -> chain.doFilter(req, resp)))
						.setAsyncSupported(true))
				.addFilterUrlMapping("pass", "/*", DispatcherType.REQUEST)
				.addFilterUrlMapping("pass", "/*", DispatcherType.FORWARD));
		servlets.deploy();
		Undertow.builder().addHttpListener(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "localhost")
				.setHandler(Handlers.path(Handlers.routing()
						.get("/hello", ex -> ex.getResponseSender().send("hello"))
						.get("/fail", ex -> {
							throw new IllegalStateException("route failed");
						})
						.get("/kept", Handlers.exceptionHandler(ex -> {
							throw new IllegalArgumentException("kept");
						}).addExceptionHandler(Exception.class, ex -> {
							ex.setStatusCode(500);
							ex.getResponseSender().send("kept");
						})))
						.addPrefixPath("/blocking", new BlockingHandler(ex -> {
							if (ex.getQueryParameters().containsKey("fail")) {
								throw new IllegalStateException("blocking failed");
							}
							ex.setStatusCode(201);
							ex.getResponseSender().send("done");
						}))
						.addPrefixPath("/servlet", servlets.start()))
				.build().start();
	}

	public static class Page extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if (req.getServletPath().equals("/wait")) {
				parked.add(req.startAsync());
			} else if (req.getServletPath().equals("/resume")) {
				AsyncContext async = parked.remove();
				async.start(() -> {
					try {
						async.getRequest().getRequestDispatcher("/hello").forward(async.getRequest(), async.getResponse());
					} catch (Exception e) {
						e.printStackTrace();
					}
					async.complete();
				});
				resp.getWriter().print("resumed");
			} else {
				resp.getWriter().print("hello " + req.getRequestURI());
			}
		}
	}
}
