/*
 * Forwards to SqlParams, so callers can build parameter lists and named parameters through these
 * names.
 */
package unnamed;

import java.util.ArrayList;

/** Inne nazwy dla SqlParams. */
public class QueryParams {
	public static ArrayList newParams() {
		return SqlParams.createList();
	}

	public static SqlParams.Param param(String name, Object value) {
		return SqlParams.param(name, value);
	}
}
