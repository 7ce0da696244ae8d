/*
 * Reply body for opening a session, adding the token session response model next to the base
 * fields.
 */
package pl.com.insoft.pcksef.shared.server.model.response;

import pl.com.insoft.pcksef.shared.ksef.model.TokenSessionRespModel;

public class KsefContentSession extends KsefContent {

	private TokenSessionRespModel tokenSessionResp;

	public TokenSessionRespModel getTokenSessionResp() { return tokenSessionResp; }
	public void setTokenSessionResp(TokenSessionRespModel tokenSessionResp) { this.tokenSessionResp = tokenSessionResp; }
}
