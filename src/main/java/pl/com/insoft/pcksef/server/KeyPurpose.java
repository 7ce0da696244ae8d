package pl.com.insoft.pcksef.server;

/** Cel klucza sesyjnego AES. */
public enum KeyPurpose {
	setQuery, setOnlineSession, setBatchSession;
}
