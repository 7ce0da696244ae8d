/*
 * Immutable name, value and group of one module configuration entry.
 */
package unnamed;

/** Wpis konfiguracji modulu dodatkowego. */
public class ModuleSetting {
	private final String name, value, group;

	public ModuleSetting(String name, String value, String group) {
		this.name = name;
		this.value = value;
		this.group = group;
	}

	public String getName() { return name; }

	/**
	 * A null value is returned as an empty string.
	 */
	public String getValue() { return value == null ? "" : value; }

	public String getGroup() { return group; }
}
