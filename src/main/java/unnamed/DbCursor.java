/*
 * Wraps a prepared statement and its result set. Callers step rows with next, copy the current row
 * into a DbRow with getRow, and release both with close.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** Kursor po wyniku zapytania. */
public class DbCursor implements AutoCloseable {
	private final PreparedStatement stmt;
	private final ResultSet rs;

	DbCursor(PreparedStatement stmt, ResultSet rs) {
		this.stmt = stmt;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public DbRow getRow() throws SQLException {
		DbRow row = new DbRow();
		ResultSetMetaData md = rs.getMetaData();
		// JDBC columns are numbered from 1. Each value is stored under its column label, so an
		// alias in the SQL becomes the key. A later column with the same label, compared without
		// case, replaces an earlier one.
		for (int i = 1; i <= md.getColumnCount(); i++) {
			row.put(md.getColumnLabel(i), rs.getObject(i));
		}
		return row;
	}

	@Override
	public void close() throws SQLException {
		// The statement is closed in finally, so it is released even when closing the result set
		// throws.
		try {
			rs.close();
		} finally {
			stmt.close();
		}
	}
}
