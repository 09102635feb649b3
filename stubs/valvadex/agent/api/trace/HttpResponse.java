// Stand-in for the agent: the response status that a transaction reads at its end.
package valvadex.agent.api.trace;

public interface HttpResponse {
	int getStatus();
}
