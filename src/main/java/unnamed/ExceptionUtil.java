/*
 * Builds a one-line description of an exception and its cause chain, in the form "Name: message <-
 * Cause: message"; null gives an empty string.
 */
package unnamed;

/** Opis wyjatku do logu. */
public class ExceptionUtil {
	public static String describe(Throwable t) {
		if (t == null)
			return "";
		StringBuilder sb = new StringBuilder(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
		Throwable c = t.getCause();
		// Stops at the end of the chain or when a cause refers to itself.
		while (c != null && c != t) {
			sb.append(" <- ").append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
			t = c;
			c = c.getCause();
		}
		return sb.toString();
	}
}
