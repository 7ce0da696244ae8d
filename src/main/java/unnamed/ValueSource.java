package unnamed;

/** Zrodlo wartosci kolumn (wiersz zapytania, wartosci domyslne). */
public interface ValueSource {
	Object getValue(String name);

	default String getString(String name) {
		return ValueConverter.toStr(getValue(name));
	}

	default Integer getInteger(String name) {
		return ValueConverter.toInteger(getValue(name));
	}
}
