package pl.com.insoft.pcksef.server;

import java.util.UUID;

/** Identyfikator tej instancji serwera, zapisywany przy dokumentach, ktore tworzy. */
public class ServerInfo {
	private static final String INSTANCE_ID = UUID.randomUUID().toString();

	public static String getInstanceId() {
		return INSTANCE_ID;
	}
}
