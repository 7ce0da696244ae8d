/*
 * Result of opening a session: status, message and exception go to ServiceResult, and the token
 * session response is kept alongside and may be null.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.TokenSessionRespModel;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/** Wynik otwarcia sesji podpisanym plikiem XML (XAdES). */
public class CertificateSessionResult extends ServiceResult {
	private TokenSessionRespModel tokenSessionResp;

	public CertificateSessionResult(int status, String message, ExceptionModel exception, TokenSessionRespModel resp) {
		super(status, message, exception);
		this.tokenSessionResp = resp;
	}

	public TokenSessionRespModel getTokenSessionResp() { return tokenSessionResp; }
}
