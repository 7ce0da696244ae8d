/*
 * Sends several invoices in one online session, opened first, stopping at the first failure. Each
 * invoice goes out as UTF-8 bytes, and the reply carries the session reference with one
 * ReferenceModel per invoice, in request order.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.com.insoft.pcksef.shared.ksef.model.ReferenceModel;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;

public class SendInvoicesHandler extends SessionRequestHandler {

	public SendInvoicesHandler() {
		super();
		this.endpointName = "Endpoint: sendInvoices";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getInvoices(), "invoices");
		return r;
	}

	@Override
	protected void execute() {
		SessionClient client = getSessionClient();
		if ( !openOnlineSession(client, ServerError.errServer_SEND_INVOICES_EXCEPTION) )
			return;
		List<Object> references = new ArrayList<>();
		for ( String invoice : request.getInvoices() ) {
			KsefDataResponse<ReferenceModel> r = client.sendInvoice(invoice.getBytes(StandardCharsets.UTF_8));
			// A null reference ends the request: invoices sent before stay sent, but their
			// references are not returned.
			if ( r.getData() == null ) {
				// The number is 1-based: with two references already collected, the third invoice
				// is reported as "Faktura 3".
				ksefFailure(r, ServerError.errServer_SEND_INVOICES_EXCEPTION, "Faktura " + (references.size() + 1) + " nie została wysłana do serwisu KSeF");
				return;
			}
			references.add(r.getData());
		}
		KsefContent content = new KsefContent();
		content.setReferenceNumber(client.getOnlineSessionRef());
		content.setData(references);
		response = createResponse(content, ServerError.errServer_SEND_INVOICES_OK, "Faktury zostały wysłane do serwisu KSeF");
	}
}
