/*
 * A token string with its expiry kept as unparsed text. TokenRefresher copies both into a
 * TokenRefreshResult after a refresh.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class TokenInfo {
	private String token;
	private String validUntil;

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getValidUntil() { return validUntil; }
	public void setValidUntil(String validUntil) { this.validUntil = validUntil; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
