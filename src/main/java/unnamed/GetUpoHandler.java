/*
 * Endpoint handler that fetches a UPO for a session reference number and a KSeF number through the
 * session client. It maps the outcome to the UPO success or failure code.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class GetUpoHandler extends SessionRequestHandler {

	public GetUpoHandler() {
		super();
		this.endpointName = "Endpoint: getUpo";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		// Both fields are checked in turn, and each require call takes the response returned by
		// the one before.
		r = require(r, request.getReferenceNumber(), "referenceNumber");
		r = require(r, request.getKsefNumber(), "ksefNumber");
		return r;
	}

	@Override
	protected void execute() {
		answer(getSessionClient().getUpo(request.getReferenceNumber(), request.getKsefNumber()), ServerError.errServer_GET_UPO_OK, "UPO zostało pobrane z serwisu KSeF",
				ServerError.errServer_GET_UPO_EXCEPTION, "UPO nie zostało pobrane z serwisu KSeF");
	}
}
