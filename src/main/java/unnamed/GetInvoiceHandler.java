/*
 * Endpoint handler that requires a ksefNumber and fetches that invoice through the session client.
 * It answers with the get-invoice success or failure code and message.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class GetInvoiceHandler extends SessionRequestHandler {

	public GetInvoiceHandler() {
		super();
		this.endpointName = "Endpoint: getInvoice";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		// require folds the ksefNumber check into the running response r and returns the result.
		r = require(r, request.getKsefNumber(), "ksefNumber");
		return r;
	}

	@Override
	protected void execute() {
		answer(getSessionClient().getInvoice(request.getKsefNumber()), ServerError.errServer_GET_INVOICE_OK, "Faktura została pobrana z serwisu KSeF",
				ServerError.errServer_GET_INVOICE_EXCEPTION, "Faktura nie została pobrana z serwisu KSeF");
	}
}
