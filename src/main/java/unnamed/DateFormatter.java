package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Odczyt i zapis dat w tekstach konfiguracji i w zapytaniach KSeF. */
public class DateFormatter {

	public static DateTimeValue now() {
		return new DateTimeValue(LocalDateTime.now());
	}

	/** Tekst "yyyy-MM-dd HH:mm:ss" (jak DateTimeValue.toText), "yyyy-MM-dd" albo ISO z przesunieciem. */
	public static DateTimeValue parse(String text) throws DateParseException {
		String s = text == null ? "" : text.trim();
		try {
			if (s.length() == 10) return new DateTimeValue(LocalDate.parse(s).atStartOfDay());
			if (s.length() == 19 && s.charAt(10) == ' ') return new DateTimeValue(LocalDateTime.parse(s, DateTimeValue.TEXT));
			return convert(s);
		} catch (RuntimeException e) {
			throw new DateParseException("Niepoprawna data: " + text, null);
		}
	}

	/** Data w podanym wzorcu, np. "yyyyMMdd". */
	public static DateTimeValue parse(String pattern, String text) throws DateParseException {
		try {
			DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
			return pattern.contains("H") ? new DateTimeValue(LocalDateTime.parse(text, f))
					: new DateTimeValue(LocalDate.parse(text, f).atStartOfDay());
		} catch (DateTimeParseException e) {
			throw new DateParseException("Niepoprawna data: " + text, null);
		}
	}

	/** Data w formacie ISO 8601 z przesunieciem strefy, jak w zapytaniach KSeF. */
	public static String convert(DateTimeValue value) {
		return value.toLocal().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
	}

	/** Data ISO 8601 z odpowiedzi KSeF; null dla pustej. */
	public static DateTimeValue convert(String text) {
		if (text == null || text.isEmpty()) return null;
		try {
			return new DateTimeValue(OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
		} catch (DateTimeParseException e) {
			return new DateTimeValue(LocalDateTime.parse(text));
		}
	}
}
