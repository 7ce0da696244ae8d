/*
 * Opens a KSeF session authenticated by a signed XML document sent as the raw request body. Unlike
 * the JSON handlers, parseBody does nothing; the body bytes arrive through setPayload into
 * certificateData. validateBody checks that the bytes are present, and execute passes them
 * unchanged to the session client. A 202 status from the client produces a response with the
 * session reference number and token; any other status becomes an error response.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.ksef.model.TokenSessionRespModel;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContentSession;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class CreateCertSessionHandler extends EndpointHandler {
	
	ResponseMessage response;
	byte[] certificateData;
	
	public CreateCertSessionHandler() {
		super();
		
		this.endpointName = "Endpoint: createCertSession";
	}
	
	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		// Only response is reset here; certificateData keeps the previous exchange's bytes until
		// setPayload overwrites them.
		response = null;
		
		log(Level.INFO, "Przyjecie zapytania do przetworzenia", endpointName);
		
		if ( getExpectedMethod().equals(httpExchange.getRequestMethod()) ) {
			readRequest(httpExchange);
		}
		else {
			response = wrongMethod(httpExchange);
		}
		
		return response;
	}
	
	@Override
	protected void parseBody(String body) {
	}

	@Override
	protected void setPayload(byte[] body) {
		certificateData = body;
	}
	
	@Override
	protected boolean validateBody() {
		log(Level.INFO, "Sprawdzenie poprawnosci danych przeslanych w body", endpointName);
		
		// An empty array is rejected the same way as a missing body.
		if ( certificateData == null || certificateData.length == 0 )
			response = addError(response, "", "Podpisany plik xml nie został przesłany.");
		
		log(Level.INFO, "Dane przeslane w body zostaly sprawdzone", endpointName);
		
		return response == null;
	}
	
	@Override
	protected void execute() {
		String err = "";
		
		log(Level.INFO, "Rozpoczecie procesu tworzenia sesji ceryfikatem w serwisie KSeF", endpointName);
		
		CertificateSessionResult result = getSessionClient().openCertificateSession(certificateData);
		// Success here is 202 Accepted, unlike the 204 checked when closing a session.
		if ( result.getStatus() == HttpStatus.rscPcKSeF_HTTP_ACCEPTED.getCode() ) {
			buildSessionResponse(result.getTokenSessionResp()); 
			return;
		}
		else {
			err = result.getMessage();
			// A present exception takes precedence over the text message in the response; its
			// string form is then used only for the log.
			if ( result.getException() != null )
				err = "";
			
			response = createResponse(result.getException(), err, ServerError.errServer_CREATE_CERT_SESSION_EXCEPTION, "Błąd utworzenia sesji certyfikatem w serwisie KSeF");
			if (err.isEmpty()) err = result.getException().toString();
			
			log(Level.WARNING, "Blad utworzenia sesji certyfikatem w serwisie KSeF", endpointName);
			log(Level.WARNING, err, endpointName);
		}
	}
	
	private void buildSessionResponse(TokenSessionRespModel result) {
		String msg = "Sesja certyfikatem z serwisem KSeF została utworzona.";
				
		log(Level.INFO, "Tworzenie odpowiedzi na utworzenie sesji z serwisem KSeF", endpointName);

		KsefContentSession content = new KsefContentSession();
		content.setTokenSessionResp(result);
		
		log(Level.INFO, "Sesja certyfikatem z serwisem KSeF zostala utworzona.", endpointName);
		log(Level.INFO, result.toString(), endpointName);
		
		response = createResponse(content, ServerError.errServer_CREATE_CERT_SESSION_OK, msg);
		// The reference number and session token are also copied into the top-level content, so a
		// client can read them without unpacking tokenSessionResp; the token comes from the nested
		// authentication token object.
		response.getContent().setReferenceNumber(result.getReferenceNumber());
		response.getContent().setSessionToken(result.getAuthenticationToken().getToken());
	}
	
}
