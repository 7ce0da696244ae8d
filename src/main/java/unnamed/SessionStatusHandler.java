/*
 * Reads the status of a KSeF session by its reference number through the shared session client,
 * and answers with the KSeF data or a status error.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class SessionStatusHandler extends SessionRequestHandler {

	public SessionStatusHandler() {
		super();
		this.endpointName = "Endpoint: sessionStatus";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		// Adds an error when referenceNumber is absent, so execute never runs without it.
		r = require(r, request.getReferenceNumber(), "referenceNumber");
		return r;
	}

	@Override
	protected void execute() {
		answer(getSessionClient().getSessionStatus(request.getReferenceNumber()), ServerError.errServer_SESSION_STATUS_OK, "Status sesji został pobrany z serwisu KSeF",
				ServerError.errServer_SESSION_STATUS_EXCEPTION, "Status sesji nie został pobrany z serwisu KSeF");
	}
}
