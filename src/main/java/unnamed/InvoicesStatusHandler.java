/*
 * Endpoint handler that fetches the invoice statuses of the session named by referenceNumber,
 * which is the only field it requires.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class InvoicesStatusHandler extends SessionRequestHandler {

	public InvoicesStatusHandler() {
		super();
		this.endpointName = "Endpoint: invoicesStatus";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getReferenceNumber(), "referenceNumber");
		return r;
	}

	@Override
	protected void execute() {
		// Uses the same answer helper as the other session handlers to map the result to the OK or
		// exception code and message.
		answer(getSessionClient().getInvoicesStatus(request.getReferenceNumber()), ServerError.errServer_INVOICES_STATUS_OK, "Statusy faktur sesji zostały pobrane z serwisu KSeF",
				ServerError.errServer_INVOICES_STATUS_EXCEPTION, "Statusy faktur sesji nie zostały pobrane z serwisu KSeF");
	}
}
