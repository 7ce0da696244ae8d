package unnamed;

/** Wartosci domyslne nowego rekordu: wszystkie kolumny puste (null). */
public class DefaultValueSource implements ValueSource {
	@Override
	public Object getValue(String name) {
		return null;
	}
}
