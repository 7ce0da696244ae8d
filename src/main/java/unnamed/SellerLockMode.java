/*
 * Maps shop lock modes to string codes. fromValue trims the input, compares ignoring case and
 * treats null as empty text, so " 1 " gives nfdTak while null throws IllegalArgumentException.
 */
package unnamed;

/** Narzucanie faktur dostawcow pobranych z KSeF na sklepy (PoleceniaZCentrali). */
public enum SellerLockMode {
	nfdNie("0"), nfdTak("1"), nfdTakBlokadaImportuKsefNaSklepie("2");

	private final String code;

	SellerLockMode(String code) {
		this.code = code;
	}

	public String getValue() {
		return code;
	}

	public static SellerLockMode fromValue(String code) {
		for (SellerLockMode v : values()) {
			if (v.code.equalsIgnoreCase(code == null ? "" : code.trim())) return v;
		}
		throw new IllegalArgumentException("Nieznany kod SellerLockMode: " + code);
	}
}
