package pl.com.insoft.pcksef.server;

import unnamed.CertificateStore;
import unnamed.ConfigEntry;
import unnamed.DbConnection;

/**
 * Odczyt ustawien z tablicy Konfig jednej bazy (ParGrupa, ParNazwa, ParWartosc).
 */
public class ConfigReader {
	private final DbConnection connection;
	private final CertificateStore store;

	public ConfigReader(DbConnection connection, CertificateStore store) {
		this.connection = connection;
		this.store = store;
	}

	/** Wartosc ustawienia albo null, gdy go nie ma. */
	public String readValue(String section, String key) {
		try {
			ConfigEntry entry = ConfigEntry.find(connection, section, key, false);
			return entry == null ? null : entry.getValue();
		} catch (Exception e) {
			store.log(java.util.logging.Level.WARNING, "ConfigReader|Blad odczytu " + section + "." + key + ": " + e.getMessage());
			return null;
		}
	}

	public void close() {
		connection.close();
	}
}
