/*
 * Converts database values. Numbers are truncated to int, booleans become 1 or 0, " 42 " becomes
 * 42 and blank text becomes null. Other text that is not an integer throws NumberFormatException.
 */
package unnamed;

/** Konwersje wartosci odczytanych z bazy. */
public class ValueConverter {
	public static Integer toInteger(Object v) {
		if (v == null) return null;
		if (v instanceof Number) return ((Number) v).intValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		String s = v.toString().trim();
		return s.isEmpty() ? null : Integer.valueOf(s);
	}

	public static String toStr(Object v) {
		return v == null ? null : v.toString();
	}
}
