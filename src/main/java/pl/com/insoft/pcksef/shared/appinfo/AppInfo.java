package pl.com.insoft.pcksef.shared.appinfo;

import unnamed.ServerVersionInfo;

/** Wersja programu (z manifestu jar, a bez niego z pom.xml). */
public class AppInfo {
	public static ServerVersionInfo getVersion() {
		String v = AppInfo.class.getPackage().getImplementationVersion();
		return new ServerVersionInfo(v != null ? v : "1.0.0");
	}
}
