/*
 * Names a session by its reference number and carries the auth token, which is of the type
 * TokenRefresher.refresh accepts. There is no toString override.
 */
package pl.com.insoft.pcksef.shared.client.request;

public class RequestMessageCloseSession {
	private String referenceNumber;
	private RequestMessageAuthToken authToken;

	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public RequestMessageAuthToken getAuthToken() { return authToken; }
	public void setAuthToken(RequestMessageAuthToken authToken) { this.authToken = authToken; }
}
