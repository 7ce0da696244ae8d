package pl.com.insoft.pcksef.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Rejestr uslug serwera (np. procesora zlecen) dostepnych dla punktow koncowych.
 */
public class ServiceLocator {

	private final Map<Class<?>, Object> services = new HashMap<>();

	public <T> void register(Class<T> type, T service) {
		services.put(type, service);
	}

	public <T> T get(Class<T> type) {
		return type.cast(services.get(type));
	}
}
