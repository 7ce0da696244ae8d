package pl.com.insoft.pcksef.server;

/**
 * Konfiguracja klientow serwera: baza danych, na rzecz ktorej przyjmowane sa zlecenia.
 */
public class ClientConfig {

	private final String dbName;

	public ClientConfig(String dbName) {
		this.dbName = dbName;
	}

	public String getDbName() {
		return dbName;
	}
}
