/*
 * Codes 70 and 71 are stored in Dok.TypDok. fromCode maps a code back and throws
 * IllegalArgumentException for any other value.
 */
package unnamed;

/** Typy dokumentow (kolumna Dok.TypDok). */
public enum DocType {
	tdFakturaKSeF(70), tdZlecenieKSeF(71);

	private final int code;

	DocType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static DocType fromCode(int code) {
		for (DocType v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod DocType: " + code);
	}
}
