// Stand-in for the agent: the request values that a transaction takes at its start.
package valvadex.agent.api.trace;

public interface HttpRequest {
	String getMethod();

	String getRequestURI();

	String getRequestURL();

	String getQueryString();

	String getHostName();

	String getHeader(String name);
}
