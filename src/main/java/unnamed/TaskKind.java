/*
 * Maps the two KSeF task kinds to integer codes. fromCode returns the matching constant and throws
 * for any other code, such as 3.
 */
package unnamed;

/** Rodzaje zlecen KSeF (kolumna Dok.Opcja1). */
public enum TaskKind {
	ktzImpWsadFaktur(1), ktzEkspWsadFaktur(2);

	private final int code;

	TaskKind(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static TaskKind fromCode(int code) {
		for (TaskKind v : values()) {
			if (v.code == code) return v;
		}
		throw new IllegalArgumentException("Nieznany kod TaskKind: " + code);
	}
}
