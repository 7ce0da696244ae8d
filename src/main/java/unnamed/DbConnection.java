/*
 * Wraps a JDBC connection. query and queryRow accept SQL with named parameters such as :p0, which
 * rewrite turns into positional markers before binding, while execute and insert take plain "?"
 * SQL with values in order. beginTransaction, commit and rollback switch auto-commit off and on
 * and track an open transaction; release rolls that transaction back, and close calls release
 * before closing the connection. The dialect is read from database metadata once and cached.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Polaczenie JDBC z parametrami nazwanymi i transakcjami. */
public class DbConnection {
	private final Connection conn;
	private boolean inTransaction = false;
	private DbDialect dialect;

	public DbConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getJdbcConnection() {
		return conn;
	}

	/** Zamienia :dNazwa na ? i zwraca wartosci w kolejnosci wystapien. */
	static String rewrite(String sql, List params, List<Object> values) throws SQLException {
		StringBuilder out = new StringBuilder(sql.length());
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') quoted = !quoted;
			if (!quoted && c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int j = i + 1;
				while (j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j))) j++;
				String name = sql.substring(i + 1, j);
				values.add(find(params, name));
				out.append('?');
				i = j - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Matches the name ignoring case and takes the first parameter with that name; every entry
	 * must be a SqlParams.Param.
	 */
	private static Object find(List params, String name) throws SQLException {
		if (params != null) {
			for (Object o : params) {
				SqlParams.Param p = (SqlParams.Param) o;
				if (p.name.equalsIgnoreCase(name)) return p.value;
			}
		}
		throw new SQLException("Brak parametru :" + name);
	}

	private PreparedStatement prepare(String sql, List params) throws SQLException {
		List<Object> values = new ArrayList<>();
		PreparedStatement ps = conn.prepareStatement(rewrite(sql, params, values));
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i));
		}
		return ps;
	}

	public DbCursor query(String sql, List params, Object options, boolean flag) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		try {
			// On success the cursor owns the statement and result set; when execution fails, the
			// statement is closed here before rethrowing.
			return new DbCursor(ps, ps.executeQuery());
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	/** Pierwszy wiersz wyniku albo null. */
	public ValueSource queryRow(String sql, List params, Object options, boolean flag) throws SQLException {
		// Only the first row is read, and the cursor closes on return.
		try (DbCursor cur = query(sql, params, options, flag)) {
			return cur.next() ? cur.getRow() : null;
		}
	}

	/** Wykonuje INSERT/UPDATE/DELETE z parametrami w kolejnosci; zwraca liczbe wierszy. */
	public int execute(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/** INSERT zwracajacy wygenerowany klucz (albo null). */
	public Integer insert(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				// Reads only the first generated key, as an int.
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	public boolean tableExists(String table) {
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Tries the name as given, in lower case and in upper case, since databases differ in
			// the case they store unquoted names in.
			for (String t : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
				try (ResultSet rs = md.getTables(conn.getCatalog(), null, t, null)) {
					if (rs.next()) return true;
				}
			}
		} catch (SQLException e) {
			// A metadata error reads as "no such table".
			return false;
		}
		return false;
	}

	public void beginTransaction() throws SQLException {
		conn.setAutoCommit(false);
		inTransaction = true;
	}

	public void commit() throws SQLException {
		conn.commit();
		conn.setAutoCommit(true);
		inTransaction = false;
	}

	public void rollback() throws SQLException {
		// The flag is cleared before rolling back, so a failing rollback still leaves no
		// transaction marked.
		inTransaction = false;
		conn.rollback();
		conn.setAutoCommit(true);
	}

	public boolean isInTransaction() {
		return inTransaction;
	}

	/** Oddaje polaczenie zrodlu; otwarta transakcja jest wycofywana. */
	public void release() {
		try {
			// Does not close the connection; it only undoes an open transaction and swallows
			// errors from that.
			if (inTransaction) rollback();
		} catch (SQLException e) {
			inTransaction = false;
		}
	}

	/** Zamyka polaczenie JDBC. */
	public void close() {
		release();
		try {
			conn.close();
		} catch (SQLException e) {
			// polaczenie juz zamkniete
		}
	}

	public boolean hasFunction(String name) {
		try (ResultSet rs = conn.getMetaData().getFunctions(conn.getCatalog(), null, name)) {
			return rs.next();
		} catch (Throwable e) {
			return false;
		}
	}

	public DbDialect getDialect() throws SQLException {
		// Computed on the first call and kept for the life of this object.
		if (dialect == null) dialect = DbDialect.fromProductName(conn.getMetaData().getDatabaseProductName());
		return dialect;
	}
}
