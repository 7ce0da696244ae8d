package unnamed;

import java.util.Map;
import java.util.TreeMap;

/** Jeden wiersz wyniku zapytania; nazwy kolumn bez rozrozniania wielkosci liter. */
public class DbRow implements ValueSource {
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	void put(String name, Object value) {
		values.put(name, value);
	}

	@Override
	public Object getValue(String name) {
		return values.get(name);
	}
}
