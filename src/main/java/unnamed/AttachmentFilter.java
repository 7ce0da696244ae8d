/*
 * Maps the attachment setting codes "0", "1" and "2" to constants.
 */
package unnamed;

/** Filtr zalacznikow importu (KSeFKonfig.CzyZalaczniki). */
public enum AttachmentFilter {
	Wszystkie("0"), BezZalacznika("1"), ZZalacznikiem("2");

	private final String code;

	AttachmentFilter(String code) {
		this.code = code;
	}

	public String getValue() {
		return code;
	}

	public static AttachmentFilter fromValue(String code) {
		for (AttachmentFilter v : values()) {
			// Trims the code and ignores case, so " 2 " gives ZZalacznikiem; null becomes empty,
			// which matches nothing and throws.
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod AttachmentFilter: " + code);
	}
}
