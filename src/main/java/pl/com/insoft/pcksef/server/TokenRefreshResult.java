/*
 * Immutable outcome of TokenRefresher.refresh. TokenRefresher fills in either the token and its
 * expiry with a null error, or only the error with both token fields null.
 */
package pl.com.insoft.pcksef.server;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/** Wynik odswiezenia tokenu dostepowego; getError() == null oznacza sukces. */
public class TokenRefreshResult {
	private final String accessToken;
	private final String validUntil;
	private final ExceptionModel error;

	public TokenRefreshResult(String accessToken, String validUntil, ExceptionModel error) {
		this.accessToken = accessToken;
		this.validUntil = validUntil;
		this.error = error;
	}

	public String getAccessToken() { return accessToken; }
	public String getValidUntil() { return validUntil; }
	public ExceptionModel getError() { return error; }
}
