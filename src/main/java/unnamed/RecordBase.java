/*
 * Keeps one table row as a column-to-value map and writes it with SQL built from registered column
 * names, passing every value as a statement parameter. Subclasses set tableName and register
 * columns in their constructor; key columns go into both lists, and registration order fixes the
 * column order of the generated SQL. save first asks exists whether a row with the current key
 * values is present, then updates it or inserts a new one.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rekord jednej tablicy: wartosci kolumn w mapie, zapis i odczyt przez DbConnection. Nazwy tablic i
 * kolumn sa stalymi klas pochodnych; wartosci zawsze ida jako parametry.
 */
public class RecordBase {
	protected Map<String, Object> valueMap = new HashMap<>();
	protected String tableName;
	/** Kolumna klucza nadawana przez baze (AUTO_INCREMENT) albo null. */
	protected String autoKey;
	private final List<String> keyColumns = new ArrayList<>();
	private final List<String> columns = new ArrayList<>();

	protected void addKeyColumn(String name, ValueSource source) {
		keyColumns.add(name);
		addColumn(name, source);
	}

	protected void addColumn(String name, ValueSource source) {
		columns.add(name);
		// The initial value comes from the source, looked up by the column name.
		valueMap.put(name, source.getValue(name));
	}

	protected void completeSetup() {
		// kolumny zarejestrowane; nic wiecej do przygotowania
	}

	protected void copyValuesTo(Map<String, Object> target) {
		target.putAll(valueMap);
	}

	protected Object get(String column) {
		return valueMap.get(column);
	}

	protected Integer getInt(String column) {
		return ValueConverter.toInteger(valueMap.get(column));
	}

	protected String getStr(String column) {
		return ValueConverter.toStr(valueMap.get(column));
	}

	protected void set(String column, Object value) {
		// A DateTimeValue is stored in its toTimestamp form, so JDBC receives that rather than the
		// wrapper.
		valueMap.put(column, value instanceof DateTimeValue ? ((DateTimeValue) value).toTimestamp() : value);
	}

	private boolean exists(DbConnection c) throws SQLException {
		StringBuilder sql = new StringBuilder("select count(*) from ").append(tableName).append(" where ");
		Object[] values = new Object[keyColumns.size()];
		for (int i = 0; i < keyColumns.size(); i++) {
			sql.append(i > 0 ? " and " : "").append(keyColumns.get(i)).append("=?");
			values[i] = valueMap.get(keyColumns.get(i));
			// Any null key value means no row can match, so save goes straight to insert, as for a
			// record whose database key is not yet assigned.
			if (values[i] == null) return false;
		}
		try (java.sql.PreparedStatement ps = c.getJdbcConnection().prepareStatement(sql.toString())) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/** Zapisuje rekord: aktualizuje istniejacy wiersz o tym kluczu, inaczej wstawia nowy. */
	public void save(boolean flag, DbConnection c, boolean transactionOn) throws SQLException {
		List<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		if (exists(c)) {
			sql.append("update ").append(tableName).append(" set ");
			for (String col : columns) {
				if (keyColumns.contains(col)) continue;
				sql.append(values.isEmpty() ? "" : ", ").append(col).append("=?");
				values.add(valueMap.get(col));
			}
			for (int i = 0; i < keyColumns.size(); i++) {
				sql.append(i == 0 ? " where " : " and ").append(keyColumns.get(i)).append("=?");
				values.add(valueMap.get(keyColumns.get(i)));
			}
			// With only key columns there is nothing to set and the statement would have an empty
			// set clause, so it is not run.
			if (columns.size() > keyColumns.size()) c.execute(sql.toString(), values.toArray());
			return;
		}
		StringBuilder marks = new StringBuilder();
		sql.append("insert into ").append(tableName).append(" (");
		for (String col : columns) {
			// A null autoKey column is left out so the database assigns it: ZasobId null and
			// Rodzaj 1 give "insert into T (Rodzaj) values (?)".
			if (col.equals(autoKey) && valueMap.get(col) == null) continue;
			sql.append(values.isEmpty() ? "" : ", ").append(col);
			marks.append(values.isEmpty() ? "?" : ", ?");
			values.add(valueMap.get(col));
		}
		sql.append(") values (").append(marks).append(")");
		Integer id = c.insert(sql.toString(), values.toArray());
		// The id from insert is kept only for a database-assigned key, so the next save finds the
		// row and updates it.
		if (autoKey != null && valueMap.get(autoKey) == null) valueMap.put(autoKey, id);
	}

	/** Wartosci rekordu z pierwszego wiersza zapytania albo null. */
	protected static ValueSource loadRow(DbConnection c, String sql, Object... values) throws SQLException {
		ArrayList params = SqlParams.createList();
		// Values become parameters p0, p1 and so on in order, so the SQL must refer to them as
		// :p0, :p1, as readText does.
		for (int i = 0; i < values.length; i++) params.add(SqlParams.param("p" + i, values[i]));
		return c.queryRow(sql, params, null, false);
	}

	/** Wszystkie wiersze zapytania. */
	protected static List<ValueSource> loadRows(DbConnection c, String sql, Object... values) throws SQLException {
		ArrayList params = SqlParams.createList();
		for (int i = 0; i < values.length; i++) params.add(SqlParams.param("p" + i, values[i]));
		List<ValueSource> rows = new ArrayList<>();
		// try-with-resources closes the cursor even when reading a row throws.
		try (DbCursor cur = c.query(sql, params, null, false)) {
			while (cur.next()) rows.add(cur.getRow());
		}
		return rows;
	}
}
