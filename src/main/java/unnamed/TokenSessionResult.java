/*
 * Holds the KSeF response model of a session opened with a token. It is set only by the
 * constructor and has no setter.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.TokenSessionRespModel;

/** Sesja otwarta tokenem KSeF. */
public class TokenSessionResult {
	private TokenSessionRespModel tokenSessionResp;

	public TokenSessionResult(TokenSessionRespModel tokenSessionResp) { this.tokenSessionResp = tokenSessionResp; }

	public TokenSessionRespModel getTokenSessionResp() { return tokenSessionResp; }
}
