/*
 * Fetches the authentication challenge from the KSeF service through the session client and
 * returns it in the data slot of the reply.
 */
package unnamed;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.ksef.model.ChallengeModel;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;

/** Wyzwanie uwierzytelnienia KSeF do podpisania przed utworzeniem sesji certyfikatem. */
public class CertSessionInitHandler extends EndpointHandler {

	public CertSessionInitHandler() {
		super();
		this.endpointName = "Endpoint: certSessionInit";
	}

	@Override
	protected void execute() {
		log(Level.INFO, "Pobranie wyzwania uwierzytelnienia z serwisu KSeF", endpointName);
		KsefDataResponse<ChallengeModel> r = getSessionClient().getChallenge();
		// A missing challenge is reported as a failure with the exception code, and execution
		// stops before a success reply is built.
		if ( r.getData() == null ) {
			ksefFailure(r, ServerError.errServer_CERT_SESSION_INIT_EXCEPTION, "Wyzwanie uwierzytelnienia nie zostało pobrane z serwisu KSeF");
			return;
		}
		KsefContent content = new KsefContent();
		content.setData(r.getData());
		response = createResponse(content, ServerError.errServer_CERT_SESSION_INIT_OK, "Wyzwanie uwierzytelnienia zostało pobrane z serwisu KSeF");
	}
}
