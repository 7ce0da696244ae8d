/*
 * Maps the KSeF query date-filter kinds to their string codes.
 */
package unnamed;

/** Rodzaj daty filtra zapytania KSeF (KSeFKonfig.TypDatyOd). */
public enum FilterType {
	Issue("Issue"), Invoicing("Invoicing"), PermanentStorage("PermanentStorage");

	private final String code;

	FilterType(String code) {
		this.code = code;
	}

	public String getValue() {
		return code;
	}

	/**
	 * Matching trims the input and ignores case, so " issue " yields Issue; null is compared as an
	 * empty string and throws.
	 */
	public static FilterType fromValue(String code) {
		for (FilterType v : values()) {
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod FilterType: " + code);
	}
}
