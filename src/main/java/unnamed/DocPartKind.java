/*
 * Codes stored in DokDlugiZasob.Rodzaj, numbered 1 to 5. fromCode scans the constants and throws
 * IllegalArgumentException for a code with no match, such as 0 or 6.
 */
package unnamed;

/** Rodzaje powiazan dokumentu z dlugim zasobem (DokDlugiZasob.Rodzaj). */
public enum DocPartKind {
	dokdzParametryZlecenia(1), dokdzListaPaczekFaktur(2), dokdzFakturaDoImportu(3), dokdzUPO(4), dokdzFakturaDoEksportu(5);

	private final int code;

	DocPartKind(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static DocPartKind fromCode(int code) {
		for (DocPartKind v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod DocPartKind: " + code);
	}
}
