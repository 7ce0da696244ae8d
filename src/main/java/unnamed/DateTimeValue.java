package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Data z czasem (czas lokalny serwera), trzymana jako milisekundy od 1970, tak aby Gson zapisywal
 * ja w parametrach zlecen bez dostepu do klas java.time.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {
	static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final long millis;

	public DateTimeValue(LocalDateTime time) {
		this.millis = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public LocalDateTime toLocal() {
		return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	/** Sama data (polnoc tego dnia). */
	public DateTimeValue toDate() {
		return new DateTimeValue(toLocal().toLocalDate().atStartOfDay());
	}

	public int getHour() { return toLocal().getHour(); }

	public int getMinute() { return toLocal().getMinute(); }

	public int getSecond() { return toLocal().getSecond(); }

	/** Ten dzien o podanej sekundzie doby. */
	public DateTimeValue atSecondOfDay(int seconds) {
		return new DateTimeValue(toLocal().toLocalDate().atStartOfDay().plusSeconds(seconds));
	}

	public DateTimeValue plusMinutes(int minutes) {
		return new DateTimeValue(toLocal().plusMinutes(minutes));
	}

	public DateTimeValue getCalendar() {
		return this;
	}

	/** Data przesunieta o podana liczbe sekund. */
	public DateTimeValue getDateOffset(int seconds) {
		return new DateTimeValue(toLocal().plusSeconds(seconds));
	}

	public String toText() {
		return TEXT.format(toLocal());
	}

	java.sql.Timestamp toTimestamp() {
		return new java.sql.Timestamp(millis);
	}

	/** Wartosc odczytana z bazy (DATE, DATETIME) albo null. */
	static DateTimeValue of(Object value) {
		if (value instanceof LocalDateTime) return new DateTimeValue((LocalDateTime) value);
		if (value instanceof LocalDate) return new DateTimeValue(((LocalDate) value).atStartOfDay());
		if (value instanceof java.sql.Timestamp) return new DateTimeValue(((java.sql.Timestamp) value).toLocalDateTime());
		if (value instanceof java.sql.Date) return new DateTimeValue(((java.sql.Date) value).toLocalDate().atStartOfDay());
		return null;
	}

	@Override
	public int compareTo(DateTimeValue other) {
		return Long.compare(millis, other.millis);
	}

	@Override
	public String toString() {
		return toText();
	}
}
