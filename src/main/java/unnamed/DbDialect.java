/*
 * Maps a JDBC product name to a server kind by lowercase substring tests, checked in a fixed
 * order; a null or unmatched name gives OTHER.
 */
package unnamed;

/** Rodzaj serwera SQL, odczytany z metadanych polaczenia. */
public enum DbDialect {
	MYSQL, POSTGRESQL, MS_SQL_SERVER, SYBASE, OTHER;

	public static DbDialect fromProductName(String name) {
		String n = name == null ? "" : name.toLowerCase();
		if (n.contains("mysql") || n.contains("mariadb")) return MYSQL;
		if (n.contains("postgres")) return POSTGRESQL;
		if (n.contains("microsoft")) return MS_SQL_SERVER;
		if (n.contains("sybase") || n.contains("adaptive") || n.contains("anywhere")) return SYBASE;
		return OTHER;
	}
}
