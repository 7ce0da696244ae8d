/*
 * Immutable state of an add-on module: whether it is active, whether it runs as demo, its demo
 * date and its name, all fixed when it is built.
 */
package unnamed;

/** Stan modulu dodatkowego: aktywny, demo, data demo. */
public class ModuleOption {
	private final boolean active, demo;
	private final DateTimeValue demoDate;
	private final String name;

	public ModuleOption(boolean active, boolean demo, DateTimeValue demoDate, String name) {
		this.active = active;
		this.demo = demo;
		this.demoDate = demoDate;
		this.name = name;
	}

	public boolean isActive() { return active; }

	public boolean isDemo() { return demo; }

	public DateTimeValue getDemoDate() { return demoDate; }

	public String getName() { return name; }
}
