package unnamed;

/** Wersja programu zapisywana w konfiguracji bazy. */
public class ServerVersionInfo {
	private final String version;

	public ServerVersionInfo(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
