/*
 * Maps each request path the server serves to the HTTP method it expects; all endpoints use POST
 * except /api/test, which uses GET. fromPath turns an incoming path into its constant, and
 * getMethod gives the method to compare with the request.
 */
package pl.com.insoft.pcksef.server;

/**
 * Punkty koncowe serwera: sciezka i oczekiwana metoda HTTP.
 */
public enum EndpointType {
	Test("/api/test", "GET"),
	Validate_Invoice("/api/invoice/validate", "POST"),
	Session_Token("/api/session/token", "POST"),
	Session_Certificate_Init("/api/session/certificate/init", "POST"),
	Session_Certificate("/api/session/certificate", "POST"),
	Auth_Invoice("/api/auth/invoice", "POST"),
	Auth_Invoices("/api/auth/invoices", "POST"),
	Auth_Invoice_Session_Close("/api/auth/invoice/session/close", "POST"),
	Auth_Invoice_Status("/api/auth/invoice/status", "POST"),
	Auth_Invoices_Status("/api/auth/invoices/status", "POST"),
	Auth_Invoice_Get("/api/auth/invoice/get", "POST"),
	Auth_Session_Status("/api/auth/session/status", "POST"),
	Auth_Session_Close("/api/auth/session/close", "POST"),
	Auth_Session_Token_Redeem("/api/auth/session/token/redeem", "POST"),
	Auth_Session_Token_Refresh("/api/auth/session/token/refresh", "POST"),
	Auth_Upo_Get("/api/auth/upo/get", "POST"),
	Auth_Invoice_Query("/api/auth/invoice/query", "POST"),
	Validate_Certificate("/api/certificate/validate", "POST"),
	Auth_Invoice_Batch_Import("/api/auth/invoice/batch/import", "POST"),
	Auth_Invoice_Batch_Export("/api/auth/invoice/batch/export", "POST");

	private final String path;
	private final String method;

	EndpointType(String path, String method) {
		this.path = path;
		this.method = method;
	}

	public String getPath() {
		return path;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * This is an exact, case-sensitive match over the constants in declaration order, so
	 * /api/session/certificate and /api/session/certificate/init never shadow each other. A
	 * trailing slash or a query string gives no match. An unknown path returns null, and the HTTP
	 * method is not looked at.
	 */
	public static EndpointType fromPath(String path) {
		for (EndpointType t : values())
			if (t.path.equals(path))
				return t;
		return null;
	}
}
