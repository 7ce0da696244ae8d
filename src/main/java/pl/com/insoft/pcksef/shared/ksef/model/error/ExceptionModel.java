/*
 * KSeF-style error wrapper whose toString gives the nested JSON.
 */
package pl.com.insoft.pcksef.shared.ksef.model.error;

/** Blad zwracany przez KSeF: {"exception":{...}}. */
public class ExceptionModel {
	private ExceptionContent exception = new ExceptionContent();

	/**
	 * getException never returns null, because a null set through setException is replaced on
	 * read; TokenRefresher's chained calls rely on this.
	 */
	public ExceptionContent getException() { if (exception == null) exception = new ExceptionContent(); return exception; }
	public void setException(ExceptionContent exception) { this.exception = exception; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
