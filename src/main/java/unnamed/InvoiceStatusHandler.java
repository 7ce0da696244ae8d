/*
 * Endpoint handler that fetches the status of one invoice within a session. It requires both the
 * session reference number and the invoice reference number before it calls the session client.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class InvoiceStatusHandler extends SessionRequestHandler {

	public InvoiceStatusHandler() {
		super();
		this.endpointName = "Endpoint: invoiceStatus";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getReferenceNumber(), "referenceNumber");
		r = require(r, request.getInvoiceReferenceNumber(), "invoiceReferenceNumber");
		return r;
	}

	@Override
	protected void execute() {
		// answer picks the OK or the exception code and message, depending on the result KSeF
		// returns.
		answer(getSessionClient().getInvoiceStatus(request.getReferenceNumber(), request.getInvoiceReferenceNumber()), ServerError.errServer_INVOICE_STATUS_OK,
				"Status faktury został pobrany z serwisu KSeF", ServerError.errServer_INVOICE_STATUS_EXCEPTION, "Status faktury nie został pobrany z serwisu KSeF");
	}
}
