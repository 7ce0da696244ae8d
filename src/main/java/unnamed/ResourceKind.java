/*
 * Maps kinds of long resources to their integer codes; fromCode scans values() and throws
 * IllegalArgumentException when no kind has the given code.
 */
package unnamed;

/** Rodzaje dlugich zasobow (DlugiZasob.Rodzaj). */
public enum ResourceKind {
	zdzKSeFParametryZlecenia(1), zdzKSeFListaFakturDoImportu(2), zdzKsefFakturaDoImp(3), zdzKSeFUPO(4);

	private final int code;

	ResourceKind(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ResourceKind fromCode(int code) {
		for (ResourceKind v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod ResourceKind: " + code);
	}
}
