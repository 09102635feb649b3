// Stand-in for the agent: keeps the configuration observers; run() announces a configuration change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

	public static void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		observers.values().forEach(Runnable::run);
	}
}
