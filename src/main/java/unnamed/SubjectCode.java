/*
 * Maps the import subject types to their one-character string codes and back.
 */
package unnamed;

/** Typ podmiotu importu (KSeFKonfig.TypPodmiotu). */
public enum SubjectCode {
	Podmiot1Sprzedawca("1"), Podmiot2Nabywca("2"), Podmiot3("3"), PodmiotUpowazniony("4");

	private final String code;

	SubjectCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return code;
	}

	public static SubjectCode fromValue(String code) {
		for (SubjectCode v : values()) {
			// The comparison ignores case and surrounding spaces, so " 2 " gives Podmiot2Nabywca.
			// A null code is compared as empty, matches nothing and throws.
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod SubjectCode: " + code);
	}
}
