/*
 * Checked exception for text that could not be read as a date.
 */
package unnamed;

/** Blad odczytu daty. */
public class DateParseException extends Exception {
	public DateParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
