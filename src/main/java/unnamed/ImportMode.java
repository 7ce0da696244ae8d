/*
 * Maps a task's origin, manual or automatic, to its integer code 0 or 1; fromCode throws on any
 * other code.
 */
package unnamed;

/** Pochodzenie zlecenia: reczne albo automatyczne. */
public enum ImportMode {
	krzReczne(0), krzAutomatyczne(1);

	private final int code;

	ImportMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ImportMode fromCode(int code) {
		for (ImportMode v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod ImportMode: " + code);
	}
}
