/*
 * Maps the single contractor-description meaning to its stored integer code; fromCode throws
 * IllegalArgumentException for every other code.
 */
package unnamed;

/** Znaczenia opisow kontrahenta (KontrOpis.Znaczenie). */
public enum OptionMeaning {
	znkoIdWewnSklepuZNipKSeF(40);

	private final int code;

	OptionMeaning(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static OptionMeaning fromCode(int code) {
		for (OptionMeaning v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod OptionMeaning: " + code);
	}
}
