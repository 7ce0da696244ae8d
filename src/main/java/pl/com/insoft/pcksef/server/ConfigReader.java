package pl.com.insoft.pcksef.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import unnamed.CertificateStore;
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
		try (PreparedStatement ps = connection.getJdbcConnection().prepareStatement("select ParWartosc from Konfig where ParGrupa=? and ParNazwa=?")) {
			ps.setString(1, section);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			store.log(java.util.logging.Level.WARNING, "ConfigReader|Blad odczytu " + section + "." + key + ": " + e.getMessage());
			return null;
		}
	}

	public void close() {
		connection.close();
	}
}
