/*
 * Maps content types of long resources to integer codes; fromCode throws IllegalArgumentException
 * for a code no constant has.
 */
package unnamed;

/** Typy tresci dlugich zasobow. */
public enum ResourceType {
	tdzTXT(1);

	private final int code;

	ResourceType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ResourceType fromCode(int code) {
		for (ResourceType v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod ResourceType: " + code);
	}
}
