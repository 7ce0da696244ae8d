/*
 * Maps the import refresh interval choices to their stored string codes, from "1" to "5".
 */
package unnamed;

/** Czas odswiezania importu (KSeFKonfig.CzasOdswierzania). */
public enum IntervalType {
	CO_30_MIN("1"), CO_1_GODZ("2"), CO_1_30_GODZ("3"), CO_2_GODZ("4"), CO_3_GODZ("5");

	private final String code;

	IntervalType(String code) {
		this.code = code;
	}

	public String getValue() {
		return code;
	}

	/**
	 * Trims the input and ignores case before matching; null, or a code outside "1" to "5", throws
	 * IllegalArgumentException.
	 */
	public static IntervalType fromValue(String code) {
		for (IntervalType v : values()) {
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod IntervalType: " + code);
	}
}
