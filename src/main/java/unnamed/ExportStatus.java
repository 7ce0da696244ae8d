/*
 * Maps each export task stage to a fixed integer code and back; the codes run from 0 to 5, and the
 * processing-error stage uses 9.
 */
package unnamed;

/** Etapy zlecenia eksportu faktur do KSeF. */
public enum ExportStatus {
	szeOczekujace(0), szePaczkiPrzygotowane(1), szeWysylkaZgloszona(2), szePaczkiWyslane(3), szeSesjaZamknieta(4), szeZlecenieZakonczone(5), szeBladPrzetwarzania(9);

	private final int code;

	ExportStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Searches all constants in order; an unknown code such as 7 throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static ExportStatus fromCode(int code) {
		for (ExportStatus v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod ExportStatus: " + code);
	}
}
