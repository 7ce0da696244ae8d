package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

import java.nio.charset.StandardCharsets;

import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;

public class SendInvoiceHandler extends SessionRequestHandler {

	public SendInvoiceHandler() {
		super();
		this.endpointName = "Endpoint: sendInvoice";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getInvoice(), "invoice");		return r;
	}
	@Override
	protected void execute() {
		SessionClient client = getSessionClient();
		if ( !openOnlineSession(client, this, ServerError.errServer_SEND_INVOICE_EXCEPTION) )
			return;
		answer(client.sendInvoice(request.getInvoice().getBytes(StandardCharsets.UTF_8)), ServerError.errServer_SEND_INVOICE_OK, "Faktura została wysłana do serwisu KSeF",
				ServerError.errServer_SEND_INVOICE_EXCEPTION, "Faktura nie została wysłana do serwisu KSeF");
		if ( response.getContent() != null )
			response.getContent().setReferenceNumber(client.getOnlineSessionRef());
	}

	/** Otwiera sesje wysylki faktur, gdy nie jest otwarta. */
	static boolean openOnlineSession(SessionClient client, SessionRequestHandler h, ServerError fail) {
		if ( client.getOnlineSessionRef() != null )
			return true;
		KsefDataResponse<?> r = client.openOnlineSession(h.getCertificateStore().getEncryptionKey(EPublicKeyUsage.Symmetric_Key_Encryption, h.isProduction()));
		if ( r.getData() == null )
			h.ksefFailure(r, fail, "Sesja wysyłki faktur nie została otwarta w serwisie KSeF");
		return r.getData() != null;
	}
}
