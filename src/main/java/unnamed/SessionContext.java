package unnamed;

import java.sql.SQLException;

import pl.com.insoft.pcksef.server.ServerSettings;

/**
 * Biezaca sesja KSeF serwera (klient sesji) i zrodla danych baz z ustawien, po nazwie; pusta
 * nazwa oznacza baze domyslna (pierwsza z listy).
 */
public class SessionContext {
	private final ServerSettings settings;
	private final CertificateStore certificateStore;
	private SessionClient sessionClient;

	public SessionContext(ServerSettings settings, CertificateStore certificateStore) {
		this.settings = settings;
		this.certificateStore = certificateStore;
	}

	public synchronized SessionClient getSessionClient() {
		if (sessionClient == null) {
			sessionClient = new SessionClient();
			sessionClient.setCertificateStore(certificateStore);
			sessionClient.setBaseUrl(KsefUrls.forEnvironment(settings.isProduction()).getUrl());
		}
		return sessionClient;
	}

	/** Konczy biezaca sesje; kolejne wywolanie getSessionClient zaczyna nowa. */
	public synchronized void close() {
		sessionClient = null;
	}

	public InvoiceSource openSource(String name) {
		String db = name == null || name.isEmpty() ? settings.getDatabaseNames().get(0) : name;
		return new InvoiceSource(settings.getDatabaseUrl(db), settings.getDatabaseUser(db), settings.getDatabasePassword(db));
	}

	public InvoiceSource getSession(String name) {
		return openSource(name);
	}

	public DbConnection getConnection(String name) throws SQLException {
		return openSource(name).connect();
	}
}
