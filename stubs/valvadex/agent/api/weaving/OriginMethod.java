// Stand-in for the agent: woven, each call becomes a call of the host's own method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		return null;
	}
}
