package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Narzedzia serwera: JSON (Gson) i formatowanie wyjatkow.
 */
public class ServerUtil {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Obiekt z JSON; null gdy body puste lub niepoprawne. */
	public static Object fromJson(Class<?> cls, String body) {
		if ( body == null || body.isBlank() )
			return null;
		try {
			return GSON.fromJson(body, cls);
		} catch (Exception e) {
			return null;
		}
	}

	public static String toJson(Object o) {
		return GSON.toJson(o);
	}

	public static String formatException(Throwable t) {
		if ( t == null )
			return "";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return t.toString() + "\n" + sw;
	}
}
