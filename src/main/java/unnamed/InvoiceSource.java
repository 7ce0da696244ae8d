/*
 * Opens one JDBC connection on the first connect and reuses it until close. getConnection does the
 * same as connect, and release does the same as close.
 */
package unnamed;

import java.sql.DriverManager;
import java.sql.SQLException;

/** Zrodlo danych jednej bazy: polaczenie otwierane przy pierwszym uzyciu. */
public class InvoiceSource {
	private final String url, user, password;
	private DbConnection connection;

	public InvoiceSource(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public synchronized DbConnection connect() throws SQLException {
		// The check and the creation run inside one synchronized method, so concurrent callers
		// cannot open two connections.
		if (connection == null) {
			connection = new DbConnection(DriverManager.getConnection(url, user, password));
		}
		return connection;
	}

	public DbConnection getConnection() throws SQLException {
		return connect();
	}

	public void release() {
		close();
	}

	public synchronized void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
