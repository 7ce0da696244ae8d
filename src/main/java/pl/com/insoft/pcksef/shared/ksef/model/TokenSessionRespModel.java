/*
 * Response to starting a token session: a reference number and an authentication token as a
 * TokenInfo, whose expiry stays unparsed text. toString gives Gson JSON.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class TokenSessionRespModel {
	private String referenceNumber;
	private TokenInfo authenticationToken;

	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public TokenInfo getAuthenticationToken() { return authenticationToken; }
	public void setAuthenticationToken(TokenInfo authenticationToken) { this.authenticationToken = authenticationToken; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
