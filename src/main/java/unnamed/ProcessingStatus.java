/*
 * Lists the stages of a KSeF invoice import order, each with an integer code; fromCode scans
 * values() and throws IllegalArgumentException when no stage has the code, for example 5.
 */
package unnamed;

/** Etapy zlecenia importu faktur z KSeF. */
public enum ProcessingStatus {
	spzOczekujace(0), spzZlecone(1), spzListaFakturPrzygotowana(2), spzListaFakturPobrana(3), spzZakonczone(4), spzBladPrzetwarzania(9);

	private final int code;

	ProcessingStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ProcessingStatus fromCode(int code) {
		for (ProcessingStatus v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod ProcessingStatus: " + code);
	}
}
