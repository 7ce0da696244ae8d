/*
 * Immutable outcome of a status check: status number, message and an optional exception model.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/** Wynik sprawdzenia stanu KSeF (GET /status). */
public class ConnectionStatus {
	private int status;
	private String message = "";
	private ExceptionModel exception;

	public ConnectionStatus(int status, String message, ExceptionModel exception) {
		this.status = status;
		// Overwrites the "" default, so a null message passed in stays null.
		this.message = message;
		this.exception = exception;
	}

	public int getStatus() { return status; }
	public String getMessage() { return message; }
	public ExceptionModel getException() { return exception; }
}
