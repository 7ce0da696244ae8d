/*
 * Builds named query parameters as immutable name/value pairs, and an empty list to collect them
 * in.
 */
package unnamed;

import java.util.ArrayList;

/** Parametry nazwane zapytan (:dNazwa). */
public class SqlParams {

	/** Para nazwa/wartosc parametru. */
	public static class Param {
		public final String name;
		public final Object value;

		public Param(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * The list is returned as a raw ArrayList, so callers can add Param objects without a cast.
	 */
	public static ArrayList createList() {
		return new ArrayList<Param>();
	}

	public static Param param(String name, Object value) {
		return new Param(name, value);
	}
}
