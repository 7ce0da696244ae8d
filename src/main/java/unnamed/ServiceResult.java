/*
 * Holds the status, message and error model of a KSeF call that returns no body. A null message
 * becomes an empty string, so getMessage never returns null. sessionClosed stays false until set;
 * SessionClient.close sets it on a no-content reply.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/** Wynik wywolania KSeF bez tresci (np. zamkniecie sesji). */
public class ServiceResult {
	private int status;
	private String message = "";
	private ExceptionModel exception;
	private boolean sessionClosed;

	public ServiceResult(int status, String message, ExceptionModel exception) {
		this.status = status;
		this.message = message == null ? "" : message;
		this.exception = exception;
	}

	public int getStatus() { return status; }
	public String getMessage() { return message; }
	public ExceptionModel getException() { return exception; }
	public boolean getSessionClosed() { return sessionClosed; }
	public void setSessionClosed(boolean sessionClosed) { this.sessionClosed = sessionClosed; }
}
