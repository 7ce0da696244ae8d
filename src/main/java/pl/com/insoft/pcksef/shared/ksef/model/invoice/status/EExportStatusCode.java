/*
 * Maps the numeric export status codes to constants and back; getValue gives the number and
 * fromValue finds the constant.
 */
package pl.com.insoft.pcksef.shared.ksef.model.invoice.status;

/** Kody statusu eksportu (zapytania o faktury). */
public enum EExportStatusCode {
	esc100(100), esc200(200), esc210(210), esc415(415), esc420(420), esc500(500), esc550(550);

	private final int value;

	EExportStatusCode(int value) { this.value = value; }

	public int getValue() { return value; }

	/**
	 * Scans every constant in turn; a number outside the seven listed, such as 300, throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static EExportStatusCode fromValue(int value) {
		for (EExportStatusCode c : values())
			if (c.value == value)
				return c;
		throw new IllegalArgumentException("Nieznany kod statusu eksportu: " + value);
	}
}
