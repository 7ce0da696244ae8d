/*
 * Base for endpoints that act inside the current KSeF session. The body is parsed as
 * RequestMessageInvoice, and validateBody checks the request itself, then the subclass's required
 * fields, then the session token. Subclasses then call KSeF and report the outcome through answer
 * or openOnlineSession. A null response after validation means the request may go on.
 */
package unnamed;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageInvoice;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

/** Punkt koncowy w biezacej sesji KSeF: body RequestMessageInvoice, dostep tokenem sesji. */
public abstract class SessionRequestHandler extends EndpointHandler {

	/**
	 * Filled by parseBody; validateBody and the subclasses read it, so it must be parsed before
	 * either runs.
	 */
	protected RequestMessageInvoice request;

	@Override
	protected void parseBody(String body) {
		request = (RequestMessageInvoice) ServerUtil.fromJson(RequestMessageInvoice.class, body);
	}

	@Override
	protected boolean validateBody() {
		log(Level.INFO, "Sprawdzenie poprawnosci danych przeslanych w body", endpointName);
		// A non-null result from checkRequest means the request itself cannot be used. It is
		// wrapped in the generic request error and ends validation before any field or token
		// check.
		if ( (response = checkRequest(request)) != null ) {
			response = createResponse(response, "", requestError, null);
			return false;
		}
		// Field errors from validateFields are handed to checkAuthToken. validateAuthToken runs
		// only when both passed, so the token is checked against the session last.
		response = checkAuthToken(request.getAuthToken(), validateFields(null));
		if ( response == null )
			response = validateAuthToken(response, request.getAuthToken());
		return response == null;
	}

	/** Sprawdzenie pol wymaganych przez punkt koncowy. */
	protected ResponseMessage validateFields(ResponseMessage r) {
		// The default requires no fields; subclasses override it and pass r on, adding their own
		// errors.
		return r;
	}

	/** Otwiera sesje wysylki faktur, gdy nie jest otwarta. */
	protected boolean openOnlineSession(SessionClient client, ServerError fail) {
		// Returns at once when a session reference is already held, so repeated calls reuse one
		// open session instead of opening another.
		if ( client.getOnlineSessionRef() != null )
			return true;
		KsefDataResponse<?> r = client.openOnlineSession(getCertificateStore().getEncryptionKey(EPublicKeyUsage.Symmetric_Key_Encryption, isProduction()));
		if ( r.getData() == null )
			ksefFailure(r, fail, "Sesja wysyłki faktur nie została otwarta w serwisie KSeF");
		return r.getData() != null;
	}

	/** Odpowiedz z danymi z KSeF albo blad KSeF. */
	protected void answer(KsefDataResponse<?> r, ServerError ok, String okMsg, ServerError fail, String failMsg) {
		if ( !r.isSuccess() ) {
			ksefFailure(r, fail, failMsg);
			return;
		}
		// On success the KSeF data is passed through unchanged inside a KsefContent, under the
		// given success code and message.
		KsefContent content = new KsefContent();
		content.setData(r.getData());
		response = createResponse(content, ok, okMsg);
		log(Level.INFO, okMsg, endpointName);
	}
}
