/*
 * Access and refresh tokens with their expiry. TokenRefresher reads only the token and validUntil
 * of accessToken, and treats an absent accessToken as a failed refresh.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class AuthTokensModel {
	private TokenInfo accessToken;
	private TokenInfo refreshToken;

	public TokenInfo getAccessToken() { return accessToken; }
	public void setAccessToken(TokenInfo accessToken) { this.accessToken = accessToken; }
	public TokenInfo getRefreshToken() { return refreshToken; }
	public void setRefreshToken(TokenInfo refreshToken) { this.refreshToken = refreshToken; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
