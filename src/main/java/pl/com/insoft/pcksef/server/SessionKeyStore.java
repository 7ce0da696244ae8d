/*
 * Keeps one process-wide random AES key of 32 bytes and one IV of 16 bytes per KeyPurpose. Each is
 * created on first request and reused until the JVM exits.
 */
package pl.com.insoft.pcksef.server;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

/** Klucz AES-256 i wektor IV (16 B) generowane raz dla kazdego celu. */
public class SessionKeyStore {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<KeyPurpose, byte[]> KEYS = new EnumMap<KeyPurpose, byte[]>(KeyPurpose.class);
	private static final Map<KeyPurpose, byte[]> IVS = new EnumMap<KeyPurpose, byte[]>(KeyPurpose.class);

	public static synchronized byte[] getKey(KeyPurpose purpose) {
		// synchronized makes concurrent first calls create a single key, and the clone keeps
		// callers from changing the stored bytes.
		return KEYS.computeIfAbsent(purpose, p -> random(32)).clone();
	}

	public static synchronized byte[] getInitVector(KeyPurpose purpose) {
		return IVS.computeIfAbsent(purpose, p -> random(16)).clone();
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
