/*
 * Record of the Konfig table, keyed by the pair ParGrupa and ParNazwa, with the value in
 * ParWartosc. The public constructor starts an empty record from DefaultValueSource, while find
 * wraps a loaded row through the private constructor; the static helpers read single values
 * without building a record.
 */
package unnamed;

import java.sql.SQLException;

/** Wpis tablicy Konfig (ParGrupa, ParNazwa, ParWartosc). */
public class ConfigEntry extends RecordBase {

	public ConfigEntry() {
		this(new DefaultValueSource());
	}

	private ConfigEntry(ValueSource source) {
		tableName = "Konfig";
		addKeyColumn("ParGrupa", source);
		addKeyColumn("ParNazwa", source);
		addColumn("ParWartosc", source);
	}

	/**
	 * Looks up by both group and name; returns null when no row matches.
	 */
	public static ConfigEntry find(DbConnection c, String section, String key, boolean transactionOn) throws SQLException {
		ValueSource row = loadRow(c, "select ParGrupa, ParNazwa, ParWartosc from Konfig where ParGrupa=:p0 and ParNazwa=:p1", section, key);
		return row == null ? null : new ConfigEntry(row);
	}

	/** Liczbowa wartosc ustawienia o tej nazwie (z dowolnej grupy) albo null. */
	public static Integer getIntValue(DbConnection c, String key) throws SQLException {
		ValueSource row = loadRow(c, "select ParWartosc from Konfig where ParNazwa=:p0", key);
		return row == null ? null : row.getInteger("ParWartosc");
	}

	/** Wartosc parametru programu (ParNazwa = nazwa parametru) albo null. */
	public static String getParamValue(DbConnection c, PcmParameter param) throws SQLException {
		ValueSource row = loadRow(c, "select ParWartosc from Konfig where ParNazwa=:p0", param.name());
		return row == null ? null : row.getString("ParWartosc");
	}

	/**
	 * Returns an empty string instead of null for a missing value.
	 */
	public String getValue() {
		String v = getStr("ParWartosc");
		return v == null ? "" : v;
	}

	public void setSection(String section) { set("ParGrupa", section); }
	public void setKey(String key) { set("ParNazwa", key); }
	public void setValue(String value) { set("ParWartosc", value); }
}
