/*
 * Endpoint handler that closes the online invoice session named by the request's reference number.
 * Only HTTP 204 counts as success, so even a 200 reply is reported as a failure.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;

public class InvoiceSessionCloseHandler extends SessionRequestHandler {

	public InvoiceSessionCloseHandler() {
		super();
		this.endpointName = "Endpoint: invoiceSessionClose";
	}

	@Override
	protected void execute() {
		KsefResponse r = getSessionClient().closeOnlineSession(request.getReferenceNumber());
		if ( r.getStatusCode() != HttpStatus.rscPcKSeF_HTTP_NO_CONTENT.getCode() ) {
			ksefFailure(r, ServerError.errServer_INVOICE_SESSION_CLOSE_EXCEPTION, "Sesja wysyłki faktur nie została zamknięta");
			return;
		}
		response = createResponse(null, ServerError.errServer_INVOICE_SESSION_CLOSE_OK, "Sesja wysyłki faktur została zamknięta");
	}
}
