/*
 * Sends one invoice. Validation requires the invoice text; execute opens an online session and
 * stops if that fails, sends the text as UTF-8 bytes, and answer builds the response.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

import java.nio.charset.StandardCharsets;

public class SendInvoiceHandler extends SessionRequestHandler {

	public SendInvoiceHandler() {
		super();
		this.endpointName = "Endpoint: sendInvoice";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getInvoice(), "invoice");
		return r;
	}

	@Override
	protected void execute() {
		SessionClient client = getSessionClient();
		if ( !openOnlineSession(client, ServerError.errServer_SEND_INVOICE_EXCEPTION) )
			return;
		answer(client.sendInvoice(request.getInvoice().getBytes(StandardCharsets.UTF_8)), ServerError.errServer_SEND_INVOICE_OK, "Faktura została wysłana do serwisu KSeF",
				ServerError.errServer_SEND_INVOICE_EXCEPTION, "Faktura nie została wysłana do serwisu KSeF");
		// The session reference is added only when answer produced content, so the caller can
		// later query or close that session.
		if ( response.getContent() != null )
			response.getContent().setReferenceNumber(client.getOnlineSessionRef());
	}
}
