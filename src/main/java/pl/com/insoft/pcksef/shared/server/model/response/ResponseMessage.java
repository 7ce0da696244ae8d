/*
 * Envelope of every server reply: result code, message, error list and content body.
 */
package pl.com.insoft.pcksef.shared.server.model.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Odpowiedz serwera PcKsef (JSON).
 */
public class ResponseMessage {

	private int code;
	private String message;
	private List<String> errors = new ArrayList<>();
	private KsefContent content;
	/**
	 * Transient, so Gson leaves it out of the JSON; it holds the HTTP status for the reply itself
	 * and starts at 200.
	 */
	private transient int httpStatus = 200;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public List<String> getErrors() { return errors; }
	public void setErrors(List<String> errors) { this.errors = errors; }
	public KsefContent getContent() { return content; }
	public void setContent(KsefContent content) { this.content = content; }
	public int getHttpStatus() { return httpStatus; }
	public void setHttpStatus(int httpStatus) { this.httpStatus = httpStatus; }

	/**
	 * Recreates the list if setErrors(null) cleared it, so adding an error works in either case.
	 */
	public void addError(String error) {
		if ( errors == null ) errors = new ArrayList<>();
		errors.add(error);
	}
}
