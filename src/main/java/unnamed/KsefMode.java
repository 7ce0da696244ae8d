/*
 * Maps the KSeF working mode (off, production or pre-production demo) to the integer codes 0, 1
 * and 2; fromCode throws on any other code.
 */
package unnamed;

/** Tryb pracy z KSeF (Sprzedaz.SprzedazObslugaKSeFWTrybie). */
public enum KsefMode {
	ktoWylaczony(0), ktoProdukcyjny(1), ktoPreProdukcyjnyDemo(2);

	private final int code;

	KsefMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static KsefMode fromCode(int code) {
		for (KsefMode v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod KsefMode: " + code);
	}
}
