/*
 * Carries a KSeF access token, its expiry as text and a refresh token, which are the input that
 * TokenRefresher.refresh checks and renews.
 */
package pl.com.insoft.pcksef.shared.client.request;

/** Tokeny dostepowe KSeF: accessToken (z data waznosci) i refreshToken. */
public class RequestMessageAuthToken {
	private String accessToken;
	private String validUntil;
	private String refreshToken;

	public RequestMessageAuthToken() {
	}

	public RequestMessageAuthToken(String accessToken, Object validUntil, String refreshToken) {
		this.accessToken = accessToken;
		// Any value is kept through toString(), and null stays null. An OffsetDateTime becomes
		// ISO-8601 text that TokenRefresher.isExpired can parse.
		this.validUntil = validUntil == null ? null : validUntil.toString();
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getValidUntil() { return validUntil; }
	public void setValidUntil(String validUntil) { this.validUntil = validUntil; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
}
