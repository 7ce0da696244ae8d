/*
 * Endpoint handler that starts an invoice query. It encrypts the query key and init vector against
 * the KSeF public key for symmetric key encryption, then sends the encrypted key and the criteria
 * through the session client. The response carries only the reference number that KSeF returns.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

import pl.com.insoft.pcksef.server.KeyPurpose;
import pl.com.insoft.pcksef.server.SessionKeyStore;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;

public class InvoiceQueryHandler extends SessionRequestHandler {

	public InvoiceQueryHandler() {
		super();
		this.endpointName = "Endpoint: invoiceQuery";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		r = require(r, request.getCriteria(), "criteria");
		return r;
	}

	@Override
	protected void execute() {
		// The shared crypto instance must get the certificate before encryptKey runs, because the
		// key is encrypted against it.
		CryptoUtil crypto = CryptoUtil.getInstance();
		crypto.setCertificate(getCertificateStore().getEncryptionKey(EPublicKeyUsage.Symmetric_Key_Encryption, isProduction()));
		// If key encryption fails, a failure response is built and KSeF is never called.
		if ( !crypto.encryptKey(SessionKeyStore.getKey(KeyPurpose.setQuery), SessionKeyStore.getInitVector(KeyPurpose.setQuery)) ) {
			response = createResponse(null, "Błąd szyfrowania klucza zapytania", ServerError.errServer_INVOICE_QUERY_EXCEPTION, "Zapytanie o faktury nie zostało wysłane do serwisu KSeF");
			return;
		}
		QueryInvoicesResponse r = getSessionClient().queryInvoices(crypto.getEncryption(), request.getCriteria());
		// A null query result means the call failed; ksefFailure then builds the error response
		// from r.
		if ( r.getQueryResult() == null ) {
			ksefFailure(r, ServerError.errServer_INVOICE_QUERY_EXCEPTION, "Zapytanie o faktury nie zostało wysłane do serwisu KSeF");
			return;
		}
		KsefContent content = new KsefContent();
		content.setReferenceNumber(r.getQueryResult().getReferenceNumber());
		response = createResponse(content, ServerError.errServer_INVOICE_QUERY_OK, "Zapytanie o faktury zostało przyjęte przez serwis KSeF");
	}
}
