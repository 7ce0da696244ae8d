/*
 * Maps the KSeF subject types to their textual codes. getCode and getValue return the same string.
 */
package unnamed;

/** Typ podmiotu w zapytaniu KSeF. */
public enum SubjectKind {
	kstSubject1("Subject1"), kstSubject2("Subject2"), kstSubject3("Subject3"), kstSubjectAuthorized("SubjectAuthorized");

	private final String code;

	SubjectKind(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return code;
	}

	public static SubjectKind fromCode(String code) {
		for (SubjectKind v : values()) {
			// Matching ignores case and trims the input, so "subject1 " gives kstSubject1. A null
			// or unknown code throws IllegalArgumentException.
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod SubjectKind: " + code);
	}
}
