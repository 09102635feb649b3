// Stand-in for the agent: marks a plug-in class that is merged into the host's class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
