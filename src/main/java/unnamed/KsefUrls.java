/*
 * Picks the demo or production API entry from a boolean. getUrl reads the URL from
 * ServerSettings.current() on every call instead of storing it in the constant.
 */
package unnamed;

import pl.com.insoft.pcksef.server.ServerSettings;

/** Adresy API KSeF (z ustawien serwera). */
public enum KsefUrls {
	HTTP_API_KSeF_Demo(false),
	HTTP_API_KSeF_Production(true);

	private final boolean production;

	KsefUrls(boolean production) { this.production = production; }

	public String getUrl() {
		return ServerSettings.current().getKsefUrl(production);
	}

	public static KsefUrls forEnvironment(boolean production) {
		return production ? HTTP_API_KSeF_Production : HTTP_API_KSeF_Demo;
	}
}
